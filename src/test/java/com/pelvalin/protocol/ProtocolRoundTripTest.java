/*
 * Writes each protocol IQ to XML and parses it back through Smack's PacketParserUtils, checking
 * that the fields set before sending come back equal. Each test first registers its provider with
 * ProviderManager, because parseStanza picks the IQ provider by the child element's name and
 * namespace. roundTrip then does the write and the read. Two checks instead run a provider
 * directly on an XmlPullParser: one checks where the provider leaves the parser, the other reads
 * an extension without the registry.
 */
package com.pelvalin.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvalin.protocol.device.DeviceData;
import com.pelvalin.protocol.device.DeviceIQ;
import com.pelvalin.protocol.device.DeviceIQProvider;
import com.pelvalin.protocol.history.HistoryIQ;
import com.pelvalin.protocol.history.HistoryIQProvider;
import com.pelvalin.protocol.monitoring.CameraData;
import com.pelvalin.protocol.monitoring.CameraExtension;
import com.pelvalin.protocol.monitoring.CameraExtensionProvider;
import com.pelvalin.protocol.monitoring.CameraIQ;
import com.pelvalin.protocol.monitoring.CameraIQProvider;
import com.pelvalin.protocol.time.TimeIQProvider;
import com.pelvalin.protocol.timestamp.Timestamp;
import com.pelvalin.protocol.virt.Parameter;
import com.pelvalin.protocol.virt.ParametersIQ;
import com.pelvalin.protocol.virt.ParametersIQProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.pubsub.PubSubElementType;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

/**
 * What the protocol classes write, their providers read back as the same data.
 */
public class ProtocolRoundTripTest {

    private static IQ roundTrip(IQ iq) throws Exception {
        // A fixed stanza id is set before writing so the written stanza carries one; the parsed
        // result is cast back because every case here sends an IQ.
        iq.setStanzaId("id1");
        return (IQ) PacketParserUtils.parseStanza(iq.toXML().toString());
    }

    @Test
    public void deviceSetKeepsPasscodeAndAttributes() throws Exception {
        // The provider is registered under "color", the same name passed as the DeviceIQ's first
        // argument and read back as its feature.
        ProviderManager.addIQProvider("color", DeviceData.NAMESPACE_DEVICE, new DeviceIQProvider());
        Map<String, String> hsv = new HashMap<>();
        hsv.put("hue", "0.25");
        hsv.put("saturation", "1");
        hsv.put("value", "0.5");
        DeviceIQ sent = new DeviceIQ("color", DeviceData.NAMESPACE_DEVICE, null, "1234", hsv, null);
        sent.setType(IQ.Type.set);

        DeviceData read = ((DeviceIQ) roundTrip(sent)).getData();
        assertEquals("color", read.getFeature());
        assertEquals("1234", read.getPasscode());
        // Map equality ignores order, so the attributes may come back in any order.
        assertEquals(hsv, read.getAttributes());
    }

    @Test
    public void itemsEndAtTheirOwnEndTagWhenEmptyOrSpaced() throws Exception {
        ProviderManager.addIQProvider(PubSubElementType.ITEMS.getElementName(), DeviceData.NAMESPACE_DEVICE,
                new DeviceIQProvider());
        // A self-closing items element must yield an empty data list, not a missing one.
        IQ none = (IQ) PacketParserUtils.parseStanza(
                "<iq type='result' id='id2'><items xmlns='" + DeviceData.NAMESPACE_DEVICE + "'/></iq>");
        assertTrue(((DeviceIQ) none).getDataList().isEmpty());

        for (String items : new String[] {"<items>\n  <time state='ntp'/>\n  <time state='sys'/>\n</items>",
                "<items></items>"}) {
            // getParserFor moves the parser to the items start tag; the following after element
            // shows whether the provider read past its own end.
            XmlPullParser parser = PacketParserUtils.getParserFor("<iq>" + items + "<after/></iq>", "items");
            new TimeIQProvider().parse(parser);
            // Whether the children are separated by whitespace or the element is empty, parse must
            // stop on the items end tag; the input string is the assertion message, so a failure
            // names its case.
            assertEquals(items, XmlPullParser.END_TAG, parser.getEventType());
            assertEquals(items, "items", parser.getName());
        }
    }

    @Test
    public void historyKeepsItsSelectionAndEvents() throws Exception {
        ProviderManager.addIQProvider(HistoryIQ.ELEMENT_NAME, HistoryIQ.NAMESPACE, new HistoryIQProvider());
        HistoryIQ sent = new HistoryIQ();
        // 1500000000000 ms is also the instant of the event's time string below, so begin and the
        // event's timestamp are checked against one number.
        sent.setBegin(new Timestamp(1500000000000L));
        sent.setOffset(10);
        sent.setCount(5);
        sent.setOrder(HistoryIQ.Order.DESCENDING);
        sent.setCriteria("feature=switch");
        sent.getEvents().add(new HistoryIQ.Event("41", new DeviceData("switch", DeviceData.NAMESPACE_DEVICE,
                "on", Collections.<String, String>emptyMap(), "2017-07-14T02:40:00Z")));

        HistoryIQ read = (HistoryIQ) roundTrip(sent);
        assertEquals(1500000000000L, read.getBegin().toTime());
        // End is never set, so after parsing it must stay null rather than take a default.
        assertNull(read.getEnd());
        // Offset and count come back boxed, hence the comparison with Integer.valueOf.
        assertEquals(Integer.valueOf(10), read.getOffset());
        assertEquals(Integer.valueOf(5), read.getCount());
        assertEquals(HistoryIQ.Order.DESCENDING, read.getOrder());
        assertEquals("feature=switch", read.getCriteria());
        assertEquals(1, read.getEvents().size());
        assertEquals("41", read.getEvents().get(0).getId());
        assertEquals("on", read.getEvents().get(0).getContent().getValue());
        assertEquals(1500000000000L, read.getEvents().get(0).getContent().getTimestamp().getTime());
        // The server's six fractional digits are microseconds.
        assertEquals(1500000000250L, DeviceData.convertTimestamp("2017-07-14T02:40:00.250000Z").getTime());
    }

    @Test
    public void cameraReplyAndEventKeepBinaryAndControlNode() throws Exception {
        ProviderManager.addIQProvider(CameraData.ELEMENT_NAME, CameraData.NAMESPACE, new CameraIQProvider());
        CameraIQ sent = new CameraIQ();
        sent.getData().setQuality(CameraData.Quality.HIGH);
        sent.getData().setBid("cam1-high");
        sent.getData().setControlNode("ptz@example.org");
        sent.setType(IQ.Type.result);

        CameraData read = ((CameraIQ) roundTrip(sent)).getData();
        assertEquals(CameraData.Quality.HIGH, read.getQuality());
        assertEquals("cam1-high", read.getBid());
        assertEquals("ptz@example.org", read.getControlNode());

        // The same data is wrapped as an extension and parsed directly by its provider, without
        // ProviderManager, and the binary id must survive that path too.
        XmlPullParser parser = PacketParserUtils.getParserFor(new CameraExtension(read).toXML().toString());
        CameraData event = new CameraExtensionProvider().parse(parser).getData();
        assertEquals("cam1-high", event.getBid());
    }

    @Test
    public void virtualParametersKeepTheirTypes() throws Exception {
        ProviderManager.addIQProvider(ParametersIQ.ELEMENT_NAME, ParametersIQ.NAMESPACE, new ParametersIQProvider());
        ParametersIQ sent = new ParametersIQ();
        Parameter targets = new Parameter("targets", Parameter.Type.JID_LIST, true);
        // Only name, type, optional flag and description are compared after the round trip; the
        // empty default is written but not checked.
        targets.setDefault("");
        targets.setDescription("Devices to notify");
        sent.getParameters().add(targets);
        sent.setType(IQ.Type.result);

        Parameter read = ((ParametersIQ) roundTrip(sent)).getParameters().get(0);
        assertEquals("targets", read.getName());
        assertEquals(Parameter.Type.JID_LIST, read.getType());
        assertEquals(true, read.isOptional());
        assertEquals("Devices to notify", read.getDescription());
    }
}
