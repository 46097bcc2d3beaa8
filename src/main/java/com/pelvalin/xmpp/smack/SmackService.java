/*
 * Runs an XMPP client connection inside an Android service and leaves command handling,
 * configuration and event reactions to a subclass through abstract hooks. onStartCommand builds a
 * connection on the shared XMPPTransport singleton, attaches listeners and calls connectAndLogin,
 * which connects and logs in on a single-thread executor. Connection-listener callbacks, the
 * connectivity broadcast receiver and Smack's ReconnectionManager then drive a static State
 * machine. Only newState assigns the state; it posts a sticky EventBus event and refreshes
 * home-screen widgets. Callers in this class check the state and make transitions while holding
 * stateSync.
 */
package com.pelvalin.xmpp.smack;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.pelvalin.logger.Log;
import com.pelvalin.network.xmpp.ClientConnection;
import com.pelvalin.network.xmpp.XMPPTransport;
import com.pelvalin.security.SSLContextManager;
import com.pelvalin.widget.CardWidgetProvider;
import com.pelvalin.widget.WidgetPersistency;
import com.pelvalin.widget.manager.BuildManager;
import com.pelvalin.widget.manager.UpdateManager;
import com.pelvalin.widget.storage.WidgetDescription;
import com.pelvalin.xmppservice.R;

import io.objectbox.BoxStore;

import java.lang.reflect.Field;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.sasl.SASLError;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingManager;

/**
 * Subclasses supply the connection configuration and react to the on* hooks; this base class owns
 * the connection lifecycle and a state that all instances share.
 */
public abstract class SmackService extends Service {

    private static final String TAG = SmackService.class.getName();

    /**
     * Presence priority that initConnection sends after a login or a reconnection.
     */
    private static final int LOGIN_PRIORITY = 50;
    /**
     * Ping intervals passed to enablePing by initConnection: 10 seconds when the active network is
     * WiFi, 60 seconds otherwise.
     */
    private static final int MOBILE_PING_PERIOD_SECOND = 60;
    private static final int WIFI_PING_PERIOD_SECOND = 10;
    /**
     * Seconds, stored as a byte; onStartCommand multiplies it by 1000, giving the int 60000 that
     * is passed as a millisecond reply timeout.
     */
    private static final byte PACKET_REPLY_TIMEOUT = 60;
    /**
     * Set as the TrafficStats tag of the executor thread, so socket traffic from connect and login
     * is counted under this tag.
     */
    private static final int NETWORK_TAG_XMPP = 342;

    /**
     * Static, so every instance of any subclass shares it and getState can read it.
     */
    private static State state = State.INITIAL;

    /**
     * One worker thread, so connect, login, network-triggered reconnection and the final
     * disconnect run one at a time in submission order.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Logs only stanzas addressed to the logged-in user. If reading the recipient or the user
     * throws, for example on a null recipient, the stanza is logged as unparsed. Every stanza
     * still reaches onStanzaReceived.
     */
    private final StanzaListener inPacketListener = stanza -> {
        try {
            if (stanza.getTo().equals(XMPPTransport.getInstance().get().getUser())) {
                Log.d(TAG, "IN: " + stanza.toXML());
            }
        } catch (Exception e) {
            Log.d(TAG, "IN: unparsed stanza " + e);
        }
        SmackService.this.onStanzaReceived(stanza);
    };
    private final StanzaListener outPacketListener = stanza -> Log.d(TAG, "OUT: " + stanza.toXML());
    /**
     * Guards the check-then-transition steps on state, so two threads cannot both see the same old
     * state and each act on it.
     */
    private final Object stateSync = new Object();
    /**
     * If the active network is connected or connecting, it queues a reconnection task on the
     * executor. Otherwise, or if there is no ConnectivityManager, it stops the service.
     */
    private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager;
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                    Log.i(TAG, "Network connection available in state " + state);
                    // The task acts only in WAITING_FOR_RETRY, which it moves to RECONNECTING, or
                    // in RECONNECTING. In any other state the broadcast has no effect beyond the
                    // log line.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            boolean stateChanged = false;
                            synchronized (stateSync) {
                                if (state == State.WAITING_FOR_RETRY) {
                                    newState(State.RECONNECTING);
                                    stateChanged = true;
                                } else if (state == State.RECONNECTING) {
                                    stateChanged = true;
                                }
                            }
                            if (stateChanged) {
                                Log.i(TAG, "Reconnecting...");
                                onReconnecting();
                                boolean failed = false;
                                try {
                                    // An AlreadyConnectedException leaves failed false, so an
                                    // existing connection still goes on to the login step.
                                    XMPPTransport.getInstance().get().connect();
                                } catch (SmackException.AlreadyConnectedException e) {
                                } catch (Exception e) {
                                    Log.e(TAG, "Reconnection failed in network state receiver " + e);
                                    failed = true;
                                }
                                if (!failed) {
                                    Log.i(TAG, "Reauthenticating...");
                                    try {
                                        XMPPTransport.getInstance().get().login();
                                    } catch (Exception e) {
                                        Log.e(TAG, "Reauthentication failed");
                                        // A not_authorized SASL failure has already been reported
                                        // through onSessionExpired, so the task ends without
                                        // scheduling a retry.
                                        if (checkForSASLException(e)) {
                                            return;
                                        }
                                        failed = true;
                                    }
                                }
                                if (failed) {
                                    synchronized (stateSync) {
                                        if (state == State.RECONNECTING) {
                                            // Reschedules this same Runnable one second later, but
                                            // only while the state is still RECONNECTING. A
                                            // successful login fires authenticated, which moves
                                            // the state to CONNECTED, and the next run then finds
                                            // no work.
                                            executor.schedule(this, 1, TimeUnit.SECONDS);
                                            Log.e(TAG, "Retrying reconnection...");
                                        }
                                    }
                                }
                            }
                        }
                    });
                } else {
                    Log.i(TAG, "Network connection unavailable in state " + state);
                    stopSelf();
                }
            } else {
                stopSelf();
                return;
            }
        }
    };
    /**
     * Turns the connection's events into state transitions and subclass hooks.
     */
    private final ConnectionListener connectionListener = new ConnectionListener() {

        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            Log.i(TAG, "Authenticated state: " + state);
            boolean login = false;
            synchronized (stateSync) {
                // Only an authentication while CONNECTING or RECONNECTING moves the state to
                // CONNECTED. In any other state it is only logged.
                if (state == State.CONNECTING || state == State.RECONNECTING) {
                    newState(State.CONNECTED);
                    login = true;
                }
            }
            if (login) {
                // Presence, ping setup and re-enabling automatic reconnection run outside the
                // lock, after the state is already CONNECTED.
                initConnection();
                reconnectionManager.enableAutomaticReconnection();
                SmackService.this.onLogin();
            }
        }

        @Override
        public void connected(XMPPConnection connection) {
            Log.i(TAG, "Connected");
        }

        @Override
        public void connectionClosed() {
            Log.i(TAG, "Disconnected");

            // A clean close always ends in DISCONNECTED, whatever the previous state.
            synchronized (stateSync) {
                newState(State.DISCONNECTED);
            }
            onDisconnect();
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Log.e(TAG, "[connectionClosedOnError] " + e + " class: " + e.getClass() + " " + e);
            // A SocketException is reported here but does not return, so it also reaches the state
            // check at the end of this method.
            if (e instanceof SocketException) {
                SmackService.this.onConnectionError(e);
            } else if (e instanceof SSLException || e instanceof ClassCastException) {
                try {
                    if (XMPPTransport.getInstance().get().isConnected()) {
                        Log.i(TAG, "[connectionClosedOnError] already connected");
                    } else {
                        // With no connected network it returns without reporting anything and
                        // leaves the state unchanged.
                        if (!isNetworkConnected()) {
                            return;
                        }
                        XMPPTransport.getInstance().get().connect();
                    }

                    if (XMPPTransport.getInstance().get().isAuthenticated()) {
                        Log.i(TAG, "[connectionClosedOnError] already authenticated");
                    } else {
                        XMPPTransport.getInstance().get().login();
                    }
                } catch (SmackException.ConnectionException ex) {
                    Log.e(TAG, "[connectionClosedOnError] SmackException.ConnectionException: " + ex);
                    // A connection failure is reported only while the network is still connected.
                    if (isNetworkConnected()) {
                        SmackService.this.onConnectionError(ex);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "[connectionClosedOnError] Reconnection failed: " + ex);
                    SmackService.this.onConnectionError(ex);
                }
                return;
            }

            if (e instanceof XMPPException.StreamErrorException) {
                XMPPException.StreamErrorException streamErrorException = (XMPPException.StreamErrorException) e;
                // A conflict stream error stops the service. Other stream errors fall through to
                // the state check below.
                if (StreamError.Condition.conflict == streamErrorException.getStreamError().getCondition()) {
                    stopSelf();
                    return;
                }
            } else if (e instanceof SmackException) {
                // A SmackException whose message contains END_DOCUMENT counts as an expired
                // session. Any other SmackException is only logged, and neither reaches the state
                // check.
                if (e.getMessage().contains("END_DOCUMENT")) {
                    onSessionExpired();
                } else {
                    Log.e(TAG, "[connectionClosedOnError] Unhandled SmackException: " + e);
                }
                return;
            }

            // Remaining errors move CONNECTED or RECONNECTING to DISCONNECTED and notify the
            // subclass while the lock is still held. In other states they are only logged.
            synchronized (stateSync) {
                if (state == State.CONNECTED || state == State.RECONNECTING) {
                    newState(State.DISCONNECTED);
                    onConnectionError(e);
                }
            }
        }

        @Override
        public void reconnectingIn(int seconds) {
            Log.i(TAG, "Reconnecting in " + seconds);

            // The countdown matters only in WAITING_FOR_RETRY. At 0 the attempt begins, so the
            // state becomes RECONNECTING. Otherwise the seconds are stored on the
            // WAITING_FOR_RETRY constant itself: reconnectingIn(5) leaves
            // State.WAITING_FOR_RETRY.reconnectIn at 5 for any holder of getState().
            synchronized (stateSync) {
                if (state == State.WAITING_FOR_RETRY) {
                    if (seconds == 0) {
                        newState(State.RECONNECTING);
                        SmackService.this.onReconnecting();
                    } else {
                        state.reconnectIn = seconds;
                        onWaitingForReconnection(seconds);
                    }
                }
            }
        }

        @Override
        public void reconnectionFailed(Exception e) {
            Log.i(TAG, "Reconnection failed connection listener " + e);
            // Cast, socket and timeout failures get one immediate connect-if-needed and login
            // attempt. Its outcome is only logged, and the method returns without changing the
            // state.
            if (e instanceof ClassCastException
                    || e instanceof SocketException
                    || e instanceof SocketTimeoutException) {
                try {
                    if (!XMPPTransport.getInstance().get().isConnected()) {
                        XMPPTransport.getInstance().get().connect();
                    }
                    XMPPTransport.getInstance().get().login();
                } catch (Exception ee) {
                    Log.e(TAG, "[reconnectionFailed] Reconnection failed because of class cast exception failed: " + ee);
                }
                Log.e(TAG, "[reconnectionFailed] Exception: " + e);
                return;
            }

            // A connection exception that lists failed addresses stops the service, but the method
            // still goes on to the checks below.
            if (e instanceof SmackException.ConnectionException
                    && !((SmackException.ConnectionException) e).getFailedAddresses().isEmpty()) {
                SmackService.this.stopSelf();
            }

            // An AlreadyLoggedInException leaves the state unchanged.
            if (e instanceof SmackException.AlreadyLoggedInException) {
                return;
            }

            // Any other failure except a not_authorized SASL error moves RECONNECTING back to
            // WAITING_FOR_RETRY. The network receiver can then start the next attempt.
            if (!checkForSASLException(e)) {
                synchronized (stateSync) {
                    if (state == State.RECONNECTING) {
                        newState(State.WAITING_FOR_RETRY);
                    }
                }
            }
        }

        @Override
        public void reconnectionSuccessful() {
            Log.i(TAG, "Reconnection successful");
            initConnection();
            SmackService.this.onReconnected();
        }
    };
    /**
     * Built by the subclass in loadConfiguration. Null means parameters are missing, which
     * onStartCommand and setCustomSSLManager report as ERROR_INVALID_PARAMETERS.
     */
    @Nullable
    private XMPPTCPConnectionConfiguration.Builder configurationBuilder;
    /**
     * Replaced on each connectAndLogin call, after automatic reconnection on the previous instance
     * is disabled.
     */
    private ReconnectionManager reconnectionManager;

    public SmackService() {
    }

    public static State getState() {
        return state;
    }

    /**
     * Any exception from the transport is logged and turned into null rather than passed to the
     * caller.
     */
    @Nullable
    public static String getBareJID() {
        try {
            return XMPPTransport.getInstance().get().getBareJID();
        } catch (Exception e) {
            Log.e(TAG, "[getUser] " + e);
            return null;
        }
    }

    /**
     * Returning null means clients cannot bind; the service is driven only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Creating service...");

        // Loaded here, and loaded again in onStartCommand if this returns null.
        configurationBuilder = loadConfiguration();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered for the service's whole lifetime and unregistered first in onDestroy.
        registerReceiver(networkStateReceiver, intentFilter);

        synchronized (stateSync) {
            newState(State.INITIAL);
        }

        Log.i(TAG, "Service created");
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroying service...");

        unregisterReceiver(networkStateReceiver);

        // The disconnect is queued behind any running connect or login task. shutdown refuses new
        // tasks but lets queued ones finish, so the disconnect and the DISCONNECTED transition can
        // run after onDestroy has returned.
        synchronized (stateSync) {
            executor.execute(() -> {
                try {
                    XMPPTransport.getInstance().get().disconnect();
                } catch (Exception e) {
                }

                synchronized (stateSync) {
                    newState(State.DISCONNECTED);
                }
            });
            executor.shutdown();
        }

        super.onDestroy();
        // Null if connectAndLogin never ran.
        if (reconnectionManager != null) {
            reconnectionManager.disableAutomaticReconnection();
        }
        Log.i(TAG, "Service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Start command received");

        // The subclass sees the intent first; only an intent it does not handle leads to a login
        // attempt.
        if (processCommand(intent)) {
            Log.i(TAG, "Command processed by child class");
        } else {
            Log.i(TAG, "Processing command by logging in...");
            synchronized (stateSync) {
                // A login starts only from INITIAL or DISCONNECTED. Any other state reports
                // ERROR_INVALID_STATE_ALREADY_CONNECTED and leaves the current connection alone.
                if (state == State.INITIAL || state == State.DISCONNECTED) {
                    if (configurationBuilder == null) {
                        configurationBuilder = loadConfiguration();
                    }
                    if (configurationBuilder == null) {
                        Log.e(TAG, "Missing parameters for connection operation");
                        onLoginFailed(ErrorCode.ERROR_INVALID_PARAMETERS);
                        stopSelf();
                        return START_NOT_STICKY;
                    }
                    Log.i(TAG, "Connecting...");
                    configurationBuilder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

                    // setCustomSSLManager returns START_STICKY only after it has reported the
                    // failure and called stopSelf. Its success value is -1.
                    int status = setCustomSSLManager();
                    if (status == Service.START_STICKY) {
                        return Service.START_STICKY;
                    }

                    // A new connection is built from the configuration on every login. Listeners
                    // are attached before connectAndLogin runs, so events from the connect itself
                    // reach them.
                    XMPPTransport.getInstance().initializeConnection(configurationBuilder.build());
                    ClientConnection sessionManager = XMPPTransport.getInstance().get();
                    sessionManager.setFromMode(XMPPConnection.FromMode.USER);
                    sessionManager.addConnectionListener(connectionListener);
                    // The always-true filters make both listeners see every stanza.
                    sessionManager.getConnection().addAsyncStanzaListener(inPacketListener, stanza -> true);
                    sessionManager.getConnection().addPacketSendingListener(outPacketListener, stanza -> true);
                    // Both timeouts become 60 * 1000 = 60000 ms.
                    sessionManager.setPacketReplyTimeout(PACKET_REPLY_TIMEOUT * 1000);
                    sessionManager.setReplyTimeout(PACKET_REPLY_TIMEOUT * 1000);

                    connectAndLogin();
                } else {
                    Log.e(TAG, "Service already connected state: " + state);
                    onLoginFailed(ErrorCode.ERROR_INVALID_STATE_ALREADY_CONNECTED);
                }
            }
        }

        // START_STICKY asks Android to recreate the service if the system kills it.
        return START_STICKY;
    }

    /**
     * Returns null when the connection parameters are not available.
     */
    @Nullable
    protected abstract XMPPTCPConnectionConfiguration.Builder loadConfiguration();

    /**
     * Needs an initialized connection in XMPPTransport, because the reconnection manager is
     * obtained for that connection.
     */
    protected void connectAndLogin() {
        if (reconnectionManager != null) {
            reconnectionManager.disableAutomaticReconnection();
        }

        reconnectionManager = ReconnectionManager.getInstanceFor(XMPPTransport.getInstance().get());
        reconnectionManager.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.RANDOM_INCREASING_DELAY);
        reconnectionManager.enableAutomaticReconnection();

        // CONNECTING is set before the task is queued, so the authenticated callback fired by the
        // login below finds CONNECTING and moves to CONNECTED.
        newState(State.CONNECTING);
        onConnecting();

        executor.execute(() -> {
            Log.i(TAG, "Connecting.");
            TrafficStats.setThreadStatsTag(NETWORK_TAG_XMPP);
            try {
                // An existing connection is reused and the state is set to CONNECTED directly; the
                // login step below still runs.
                if (XMPPTransport.getInstance().get().isConnected()) {
                    Log.e(TAG, "Client is already logged in. Return.");
                    synchronized (stateSync) {
                        newState(State.CONNECTED);
                    }
                } else {
                    XMPPTransport.getInstance().get().connect();
                }
            } catch (XMPPException.StreamErrorException e) {
                // host_unknown is reported as unreachable. The task then stops without logging in.
                if (e.getStreamError().getCondition() == StreamError.Condition.host_unknown) {
                    onLoginFailed(ErrorCode.ERROR_CONNECTION_FAILED_NETWORK_UNREACHABLE);
                } else {
                    onLoginFailed(ErrorCode.ERROR_CONNECTION_FAILED);
                }
                stopSelf();
                return;
            } catch (Exception e) {
                Log.e(TAG, "Failed to connect " + e);
                // String.valueOf turns a null message into the text null, so the checks fall
                // through to ERROR_CONNECTION_FAILED instead of throwing.
                String message = String.valueOf(e.getMessage());
                if (message.contains("Network is unreachable")
                        || message.contains("EHOSTUNREACH")) {
                    onLoginFailed(ErrorCode.ERROR_CONNECTION_FAILED_NETWORK_UNREACHABLE);
                } else if (message.contains("Connection refused")) {
                    onLoginFailed(ErrorCode.ERROR_CONNECTION_REFUSED);
                } else {
                    onLoginFailed(ErrorCode.ERROR_CONNECTION_FAILED);
                }
                stopSelf();
                return;
            }

            Log.i(TAG, "Logging in.");
            try {
                if (XMPPTransport.getInstance().get().isAuthenticated()) {
                    Log.w(TAG, "run: Already authenticated");
                } else {
                    // The resource string is built from the device model, serial, build display
                    // and SDK level.
                    XMPPTransport.getInstance().get().login("mobile-" + Build.MODEL + "-" + Build.SERIAL + "-" + Build.DISPLAY + "-" + Build.VERSION.SDK_INT);
                }
            } catch (Exception e) {
                // A not_authorized SASL failure ends the task after onSessionExpired, without
                // onLoginFailed or stopSelf. Any other failure disconnects, reports
                // ERROR_LOG_IN_FAILED and stops the service.
                if (checkForSASLException(e)) {
                    return;
                } else {
                    Log.e(TAG, "Failed to log in. " + e);
                    try {
                        XMPPTransport.getInstance().get().disconnect();
                    } catch (Exception ee) {
                        Log.e(TAG, "disconnect error: " + ee);
                    }
                }
                Log.e(TAG, "Failed to log in");
                onLoginFailed(ErrorCode.ERROR_LOG_IN_FAILED);
                stopSelf();
            }
        });
    }

    /**
     * Returns true when the subclass handled the start intent, which skips the built-in login.
     */
    protected abstract boolean processCommand(Intent intent);

    protected abstract void onConnecting();

    protected abstract void onLogin();

    protected abstract void onReconnecting();

    protected abstract void onWaitingForReconnection(int after);

    protected abstract void onReconnected();

    protected abstract void onReconnectionFailed();

    protected abstract void onConnectionError(Exception e);

    protected abstract void onDisconnect();

    protected abstract void onSessionExpired();

    protected abstract void onWaitingForNetwork();

    protected abstract void onLoginFailed(ErrorCode error);

    /**
     * Called by inPacketListener for every incoming stanza, after the logging step.
     */
    protected abstract boolean onStanzaReceived(Stanza stanza);

    /**
     * Declared to throw IllegalStateException. The lock only orders this access with state
     * transitions.
     */
    protected XMPPConnection getConnection() throws IllegalStateException {
        synchronized (stateSync) {
            return XMPPTransport.getInstance().get().getConnection();
        }
    }

    /**
     * Returns null unless the state is CONNECTED or WAITING_FOR_RETRY.
     */
    protected String getFullJID() {
        synchronized (stateSync) {
            if (state != State.CONNECTED && state != State.WAITING_FOR_RETRY) {
                return null;
            }
            return XMPPTransport.getInstance().get().getFullJID();
        }
    }

    /**
     * Builds a full configuration from the builder on each call just to read the password. Returns
     * null before a configuration is loaded.
     */
    protected String getPassword() {
        if (configurationBuilder != null) {
            return configurationBuilder.build().getPassword();
        }
        return null;
    }

    protected Roster getRoster() {
        return XMPPTransport.getInstance().get().getRoster();
    }

    /**
     * Like getPassword, it builds the configuration on each call and returns null without a
     * builder.
     */
    protected String getUserName() {
        if (configurationBuilder != null) {
            return configurationBuilder.build().getUsername().toString();
        }
        return null;
    }

    /**
     * Delegates to the transport, which may throw the declared exceptions.
     */
    protected void registerNewIQ(String namespace, String element, IQ.Type type, Object responseObject, IQListener listener) throws IllegalArgumentException, IllegalStateException {
        XMPPTransport.getInstance().get().registerNewIQ(namespace, element, type, responseObject, listener);
    }

    /**
     * Logs and if exists dispatches an exception due to failed authentication
     *
     * @param e exception
     * @return true if exception requires `onSessionExpired` to be dispatched
     */
    private boolean checkForSASLException(Exception e) {
        // Only the not_authorized SASL condition counts. Other SASL errors return false, and
        // callers treat them as ordinary failures.
        if (e instanceof SASLErrorException
                && (((SASLErrorException) e).getSASLFailure().getSASLError() == SASLError.not_authorized)) {
            Log.i(TAG, "[checkForSASLException] Reauthentication not authorized " + e);
            onSessionExpired();
            return true;
        }
        return false;
    }

    /**
     * Runs after authentication from CONNECTING or RECONNECTING and after each successful
     * reconnection. The ping interval follows the network type at that moment.
     */
    private void initConnection() {
        XMPPTransport.getInstance().get().sendPresence(LOGIN_PRIORITY);
        XMPPTransport.getInstance().get().enablePing(isWiFi() ? WIFI_PING_PERIOD_SECOND : MOBILE_PING_PERIOD_SECOND);
        PingManager.getInstanceFor(XMPPTransport.getInstance().get()).registerPingFailedListener(() -> Log.e(TAG, "Ping of server failed. server: " + XMPPTransport.getInstance().get().getHost()));
    }

    /**
     * Returns false when there is no ConnectivityManager or no active network.
     */
    private boolean isWiFi() {
        boolean isWiFi = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            isWiFi = true;
        }

        return isWiFi;
    }

    /**
     * Requires a fully connected network, unlike the receiver, which also accepts a network that
     * is still connecting.
     */
    protected boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (connectivityManager != null) {
            info = connectivityManager.getActiveNetworkInfo();
        }
        return info != null && info.isConnected();
    }

    /**
     * Callers in this class invoke it with stateSync held. A sticky post lets a subscriber that
     * registers later still receive the latest state. Widgets are refreshed on the same thread.
     */
    private void newState(State newState) {
        Log.i(TAG, "State change: " + SmackService.state + " -> " + newState);
        state = newState;
        EventBus.getDefault().postSticky(new com.pelvalin.xmppservice.eventbus.state.Service(state));
        updateWidgetStates(newState);
    }

    /**
     * Finds the ObjectBox store through reflection on a field named boxStore declared by the
     * application class, and reinitializes the widget box on every state change. If the field is
     * missing or cannot be read, it returns before touching widgets.
     */
    private void updateWidgetStates(State newState) {
        try {
            Field storeField = getApplicationContext().getClass().getDeclaredField("boxStore");
            if (storeField.getType() == BoxStore.class) {
                WidgetPersistency.init(((BoxStore) storeField.get(getApplicationContext()))
                        .boxFor(WidgetDescription.class));
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e(TAG, "[updateWidgetStates] " + e);
            return;
        }

        // Only INITIAL, DISCONNECTED and CONNECTED touch widgets. getBareJID() may pass null.
        switch (newState) {
            case INITIAL:
            case DISCONNECTED:
                UpdateManager.getInstance().resetWidgetsToInitialState(getApplicationContext(),
                        getApplicationContext().getString(R.string.status_disconnected),
                        SmackService.getBareJID());
                break;
            case CONNECTED:
                BuildManager.getInstance().updateAppWidgets(getApplicationContext(),
                        SmackService.getBareJID());
                CardWidgetProvider.resubscribeWidgetsToDevices(getApplicationContext(),
                        SmackService.getBareJID());
                break;
        }
    }

    /**
     * Applies the TLS context and hostname verifier from SSLContextManager and requires security.
     * Returns START_STICKY after reporting a failure and stopping the service, or -1 once the
     * builder is ready.
     */
    private int setCustomSSLManager() {
        SSLContextManager sslContextManager;
        try {
            sslContextManager = SSLContextManager.getInstance(getApplicationContext());
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize TLS");
            onLoginFailed(ErrorCode.ERROR_TLS);
            stopSelf();
            return START_STICKY;
        }

        if (configurationBuilder == null) {
            Log.e(TAG, "Failed to load configuration builder");
            onLoginFailed(ErrorCode.ERROR_INVALID_PARAMETERS);
            stopSelf();
            return START_STICKY;
        }

        configurationBuilder.setCustomSSLContext(sslContextManager.getSSLContext());
        configurationBuilder.setHostnameVerifier(sslContextManager.getHostnameVerifier());
        configurationBuilder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

        configurationBuilder.setDebuggerEnabled(false);

        return -1;
    }

    /**
     * INITIAL after onCreate, CONNECTING in connectAndLogin, CONNECTED after authentication,
     * DISCONNECTED after a close, and WAITING_FOR_RETRY and RECONNECTING around retries.
     */
    public enum State {
        INITIAL,
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        WAITING_FOR_RETRY,
        RECONNECTING;

        /**
         * A mutable field on the shared constant, so a value written on WAITING_FOR_RETRY is
         * visible everywhere and kept until it is overwritten.
         */
        public Integer reconnectIn;
    }

    /**
     * Values passed to onLoginFailed; getCode returns the number each constant carries.
     */
    public enum ErrorCode {
        ERROR_CONNECTION_FAILED(9),
        ERROR_LOG_IN_FAILED(10),
        ERROR_INVALID_PARAMETERS(15),
        ERROR_INVALID_STATE_ALREADY_CONNECTED(16),
        ERROR_TLS(18),
        ERROR_UNEXPECTED(30),
        ERROR_CONNECTION_FAILED_NETWORK_UNREACHABLE(8),
        ERROR_CONNECTION_REFUSED(32);

        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int getCode() {
            return value;
        }
    }

    /**
     * Re-declares onIQReceived from the transport's listener, so callers of registerNewIQ can
     * implement this type.
     */
    public interface IQListener extends ClientConnection.IQListener {
        @Override
        IQ onIQReceived(IQ iq);
    }
}
