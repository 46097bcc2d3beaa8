package com.pelvalin.history;

import com.pelvalin.device.ExceptionMessages;
import com.pelvalin.protocol.error.Error;
import com.pelvalin.protocol.history.HistoryIQ;
import com.pelvalin.protocol.history.HistoryIQProvider;
import com.pelvalin.protocol.timestamp.Timestamp;

import java.util.List;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.ErrorIQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requests device history over an existing XMPP connection. Results and most failures reach the
 * HistoryListener asynchronously; only a null jid or listener throws.
 */
public class History {

	private static final Logger logger = LoggerFactory.getLogger(History.class.getName());
	private final XMPPConnection connection;
	private String jid = null;

	/**
	 * @param connection the existing connection to the hermess server
	 */
	public History(final XMPPConnection connection) {
		this.connection = connection;
		// Registers the parser for history elements in this namespace, so replies arrive as
		// HistoryIQ, which processStanza checks for. Each new instance registers it again.
		ProviderManager.addIQProvider("history", "urn:hermess:history", new HistoryIQProvider());
	}

	/**
	 * @param connection the existing connection to the hermess server
	 * @param jid        the device jid
	 */
	public History(final XMPPConnection connection, final String jid) {
		this(connection);
		// With the one-argument constructor this stays null, and the overloads without a jid
		// parameter then throw IllegalArgumentException.
		this.jid = jid;
	}

	@SuppressWarnings("unused")
	public void retrieveHistoryEvents(final Timestamp begin, final Integer count, final HistoryListener listener) throws IllegalStateException {
		retrieveHistoryEvents(null, begin, null, null, count, null, null, null, listener);
	}


	@SuppressWarnings("unused")
	public void retrieveHistoryEvents(final Integer offset, final Integer count, final HistoryIQ.Order order, final String criteria, final HistoryListener listener) throws IllegalStateException {
		retrieveHistoryEvents(null, null, null, offset, count, order, criteria, null, listener);
	}

	public void retrieveHistoryEvents(final String id,
									  final Timestamp begin,
									  final Timestamp end,
									  final Integer offset,
									  final Integer count,
									  final HistoryIQ.Order order,
									  final String criteria,
									  final Integer total,
									  final HistoryListener listener) throws IllegalArgumentException {
		// Uses the jid given at construction.
		retrieveHistoryEvents(jid, id, begin, end, offset, count, order, criteria, total, listener);
	}

	/**
	 * @param jid      the jid to retrieve history from
	 * @param id       the current history id
	 * @param count    the number of events to fetch
	 * @param listener the event listener
	 * @throws IllegalArgumentException is thrown when the provided jid or listener is null
	 */
	@SuppressWarnings("unused")
	public void retrieveHistoryEvents(final String jid, final String id, final Timestamp begin, final Integer count, final HistoryListener listener) throws IllegalArgumentException {
		retrieveHistoryEvents(jid, id, begin, null, null, count, null, null, null, listener);
	}

	public void retrieveHistoryEvents(final String jid,
									  final String id,
									  final Timestamp begin,
									  final Timestamp end,
									  final Integer offset,
									  final Integer count,
									  final HistoryIQ.Order order,
									  final String criteria,
									  final HistoryListener listener) throws IllegalArgumentException {
		retrieveHistoryEvents(jid, id, begin, end, offset, count, order, criteria, null, listener);
	}

	/**
	 * Retrieves {@link com.pelvalin.protocol.history.HistoryIQ.Event}s from
	 * the device {@code jid}; the optional values narrow the request.
	 *
	 * @param jid       the jid to fetch the history from
	 * @param id        the history id
	 * @param begin     the begin timestamp
	 * @param end       the end timestamp
	 * @param offset    the offset of the first event
	 * @param count     the number of events to fetch
	 * @param order     the order of the events
	 * @param criteria  the search criteria
	 * @param total     the total value sent with the request
	 * @param listener  the history event listener
	 * @throws IllegalArgumentException is thrown when the provided jid or listener is null
	 */
	public void retrieveHistoryEvents(final String jid,
									  final String id,
									  final Timestamp begin,
									  final Timestamp end,
									  final Integer offset,
									  final Integer count,
									  final HistoryIQ.Order order,
									  final String criteria,
									  final Integer total,
									  final HistoryListener listener) throws IllegalArgumentException {
		// Checks run before anything is sent. A null listener is reported with the device-listener
		// message.
		if (jid == null) {
			throw new IllegalArgumentException(ExceptionMessages.ILLEGAL_ARGUMENT_JID.getMessage());
		} else if (listener == null) {
			throw new IllegalArgumentException(ExceptionMessages.ILLEGAL_ARGUMENT_DEVICE_LISTENER.getMessage());
		}

		// Null values are passed to the setters unchanged, so any of them may be left out of the
		// request.
		final HistoryIQ iq = new HistoryIQ();
		iq.setId(id);
		iq.setBegin(begin);
		iq.setEnd(end);
		iq.setOffset(offset);
		iq.setCount(count);
		iq.setOrder(order);
		iq.setCriteria(criteria);
		iq.setTotal(total);
		try {
			// Only the bare jid is addressed, so "user@host/res" is sent to "user@host". A
			// malformed jid is reported to the listener, and nothing is sent or thrown.
			iq.setTo(JidCreate.bareFrom(jid));
		} catch (XmppStringprepException e) {
			listener.onError(Error.MALFORMED_JID);
			return;
		}
		try {
			// The filter matches the reply by this request's stanza id. Other traffic on the
			// connection is not delivered here.
			connection.sendStanzaWithResponseCallback(iq, new StanzaIdFilter(iq.getStanzaId()),
					new StanzaListener() {
						@Override
						public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
							if (packet instanceof HistoryIQ) {
								listener.onEvents(((HistoryIQ) packet).getEvents());
							} else if (packet instanceof ErrorIQ) {
								listener.onError(Error.BAD_REQUEST);
							}
						}
					},
					new ExceptionCallback() {
						@Override
						public void processException(Exception e) {
							if (e instanceof SmackException.NoResponseException) {
								listener.onError(Error.NO_RESPONSE);
							} else if (e instanceof XMPPException.XMPPErrorException) {
								// The XMPP condition name is mapped to an Error. Other exceptions
								// are mapped by their message text.
								listener.onError(Error.getErrorType(((XMPPException.XMPPErrorException) e).getXMPPError().getCondition().toString()));
							} else {
								listener.onError(Error.getErrorType(e.getMessage()));
							}
						}
					}
			);
		} catch (SmackException.NotConnectedException e) {
			logger.error("Failed send retrieve request");
			listener.onError(Error.INTERNAL_SERVER_ERROR_NOT_CONNECTED);
		} catch (InterruptedException e) {
			listener.onError(Error.INTERRUPTED_CONNECTION);
		}
	}

	public interface HistoryListener {

		void onEvents(List<HistoryIQ.Event> events);

		void onError(Error error);

	}

}
