/*
 * Stand-in for the devices and the services of the XMPP network the app talks to: the devices of
 * stubs/rest/seed.json (same jids) and, at the component's own domain, the time service and the virtual definitions.
 * It joins prosody as an external component (XEP-0114) and answers from state it keeps: urn:hermess:device get and
 * set with pubsub subscriptions and events, disco, urn:hermess:history, urn:hermess:time, urn:hermess:virt and
 * urn:hermess:core delegation, and, through Media, the cameras' and microphones' monitoring, binary and endpoint
 * requests with their streams. Where the app's own protocol classes write or read the XML, it uses them.
 *
 *   java -cp <test class path> com.pelvalin.stubs.xmpp.Component host port component-domain secret seed.json
 */
package com.pelvalin.stubs.xmpp;

import com.pelvalin.protocol.binary.BinaryIQ;
import com.pelvalin.protocol.binary.BinaryIQProvider;
import com.pelvalin.protocol.binary.EndpointIQ;
import com.pelvalin.protocol.binary.EndpointIQProvider;
import com.pelvalin.protocol.device.DeviceData;
import com.pelvalin.protocol.device.DeviceExtension;
import com.pelvalin.protocol.device.DeviceIQ;
import com.pelvalin.protocol.device.DeviceIQProvider;
import com.pelvalin.protocol.history.HistoryIQ;
import com.pelvalin.protocol.history.HistoryIQProvider;
import com.pelvalin.protocol.monitoring.CameraData;
import com.pelvalin.protocol.monitoring.CameraIQ;
import com.pelvalin.protocol.monitoring.CameraIQProvider;
import com.pelvalin.protocol.monitoring.MicrophoneData;
import com.pelvalin.protocol.monitoring.MicrophoneIQ;
import com.pelvalin.protocol.monitoring.MicrophoneIQProvider;
import com.pelvalin.protocol.time.TimeData;
import com.pelvalin.protocol.time.TimeExtension;
import com.pelvalin.protocol.time.TimeIQ;
import com.pelvalin.protocol.time.TimeIQProvider;
import com.pelvalin.protocol.timestamp.Timestamp;
import com.pelvalin.protocol.virt.Argument;
import com.pelvalin.protocol.virt.InstanceIQ;
import com.pelvalin.protocol.virt.InstanceIQProvider;
import com.pelvalin.protocol.virt.Parameter;
import com.pelvalin.protocol.virt.ParametersIQ;
import com.pelvalin.protocol.virt.ParametersIQProvider;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.packet.EmptyResultIQ;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.UnparsedIQ;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.disco.packet.DiscoverItems;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.EventElementType;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.NodeExtension;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubElementType;
import org.jivesoftware.smackx.pubsub.Subscription;
import org.jivesoftware.smackx.pubsub.SubscriptionsExtension;
import org.jivesoftware.smackx.pubsub.packet.PubSub;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;
import org.xmlpull.v1.XmlPullParser;

public class Component {

    private static final String DEVICE = DeviceData.NAMESPACE_DEVICE;
    private static final String PTZ = "ptz";
    private static final String VIRT = "urn:hermess:virt";
    private static final String CORE = "urn:hermess:core";
    private static final String TIME_NODE = "event/time";

    /**
     * One feature's state.
     */
    static class Value {
        String value;
        Map<String, String> attributes = new HashMap<>();
        Date timestamp = new Date();
    }

    static class Device {
        String jid;
        String name;
        String identity;
        final Map<String, Value> features = new LinkedHashMap<>();
        final Map<String, String> passcodes = new HashMap<>();
        final List<HistoryIQ.Event> history = new ArrayList<>();
    }

    private final String domain;
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, List<Parameter>> definitions = new HashMap<>();
    private final Map<String, InstanceIQ> instances = new ConcurrentHashMap<>();
    /**
     * Subscribers (full jids) by "device jid/node".
     */
    private final Map<String, Set<String>> subscribers = new ConcurrentHashMap<>();
    private final Media media;
    private long clockOffset;
    private int nextEventId = 1;
    private OutputStream out;

    Component(String domain, JSONObject seed, Media media) throws org.json.JSONException {
        this.domain = domain;
        this.media = media;
        JSONArray seedDevices = seed.getJSONArray("devices");
        for (int i = 0; i < seedDevices.length(); i++) {
            JSONObject seedDevice = seedDevices.getJSONObject(i);
            Device device = new Device();
            device.jid = seedDevice.getString("jid");
            device.name = seedDevice.getString("name");
            device.identity = seedDevice.optString("identity", "device");
            JSONArray features = seedDevice.getJSONArray("features");
            for (int j = 0; j < features.length(); j++) {
                JSONObject feature = features.getJSONObject(j);
                device.features.put(feature.getString("name"), initial(feature.getString("name")));
                if (feature.has("passcode")) {
                    device.passcodes.put(feature.getString("name"), feature.getString("passcode"));
                }
            }
            if ("camera".equals(device.identity)) {
                device.features.put(DeviceData.VELOCITY_FEATURE, initial(DeviceData.VELOCITY_FEATURE));
                device.features.put(DeviceData.ZOOM_FEATURE, initial(DeviceData.ZOOM_FEATURE));
            }
            devices.put(device.jid, device);
        }
        JSONArray seedDefinitions = seed.getJSONArray("virtual_definitions");
        for (int i = 0; i < seedDefinitions.length(); i++) {
            String jid = seedDefinitions.getJSONObject(i).getString("jid");
            List<Parameter> parameters = new ArrayList<>();
            // The protocol writes every attribute of a parameter, so none is left null.
            Parameter name = new Parameter("name", Parameter.Type.STRING, false);
            name.setDescription("Name of the instance");
            name.setDefault("");
            parameters.add(name);
            Parameter targets = new Parameter("device_jid", Parameter.Type.JID, false);
            targets.setDescription("The device it watches");
            targets.setDefault("");
            parameters.add(targets);
            Parameter period = new Parameter("period", Parameter.Type.DURATION, true);
            period.setDescription("How long it lasts");
            period.setDefault("PT1H");
            parameters.add(period);
            definitions.put(jid.split("@")[0], parameters);
        }
        // The seeded virtual devices, and those behind the seeded notifications
        JSONArray seedInstances = seed.getJSONArray("virtual_instances");
        for (int i = 0; i < seedInstances.length(); i++) {
            for (int j = 0; j < seedDefinitions.length(); j++) {
                if (seedDefinitions.getJSONObject(j).getInt("id") == seedInstances.getJSONObject(i).getInt("definition_id")) {
                    instances.put(seedInstances.getJSONObject(i).getString("jid"),
                            seededInstance(seedDefinitions.getJSONObject(j).getString("jid")));
                }
            }
        }
        JSONArray seedNotifications = seed.getJSONArray("device_notifications");
        for (int i = 0; i < seedNotifications.length(); i++) {
            JSONObject notification = seedNotifications.getJSONObject(i);
            instances.put(notification.getString("jid"), seededInstance(notification.getJSONObject("definition").getString("jid")));
        }
        ProviderManager.addIQProvider(PubSubElementType.ITEMS.getElementName(), DEVICE, new DeviceIQProvider());
        ProviderManager.addIQProvider(HistoryIQ.ELEMENT_NAME, HistoryIQ.NAMESPACE, new HistoryIQProvider());
        ProviderManager.addIQProvider(TimeData.FEATURE, TimeData.NAMESPACE, new TimeIQProvider());
        ProviderManager.addIQProvider("instance", VIRT, new InstanceIQProvider());
        ProviderManager.addIQProvider("parameters", VIRT, new ParametersIQProvider());
        ProviderManager.addIQProvider(CameraData.ELEMENT_NAME, CameraData.NAMESPACE, new CameraIQProvider());
        ProviderManager.addIQProvider(MicrophoneData.ELEMENT_NAME, MicrophoneData.NAMESPACE, new MicrophoneIQProvider());
        ProviderManager.addIQProvider("binary", "urn:hermess:binary", new BinaryIQProvider());
        ProviderManager.addIQProvider("endpoint", "urn:hermess:binary", new EndpointIQProvider());
        for (Device device : devices.values()) {
            for (String feature : device.features.keySet()) {
                ProviderManager.addIQProvider(feature, DEVICE, new DeviceIQProvider());
            }
        }
    }

    private static InstanceIQ seededInstance(String definitionJid) {
        InstanceIQ instance = new InstanceIQ();
        instance.setDefinition(definitionJid.split("@")[0]);
        instance.setState(InstanceIQ.State.ACTIVE);
        return instance;
    }

    /**
     * What a feature shows before anybody sets it.
     */
    private static Value initial(String feature) {
        Value value = new Value();
        switch (feature) {
            case "switch":
            case "alarm":
                value.value = "switch".equals(feature) ? DeviceData.VALUE_OFF : DeviceData.VALUE_NOT_ALARM;
                break;
            case "open-close":
            case "window-door":
                value.value = DeviceData.VALUE_CLOSE;
                break;
            case "enable":
                value.value = DeviceData.VALUE_DISABLE;
                break;
            case "tamper":
            case "trigger":
            case "reset":
                value.value = DeviceData.VALUE_INACTIVE;
                break;
            case "temperature":
                value.value = "21.5";
                break;
            case "demand-temperature":
                value.value = "21";
                break;
            case "demand-dim":
            case "dim":
            case "fan":
            case "humidity":
                // A fraction of the whole, which the cards show as a percentage.
                value.value = "0.5";
                break;
            case "color":
                value.attributes.put(DeviceData.KEY_FEATURE_COLOR_HUE, "0.1");
                value.attributes.put(DeviceData.KEY_FEATURE_COLOR_SATURATION, "0.8");
                value.attributes.put(DeviceData.KEY_FEATURE_COLOR_VALUE, "1");
                break;
            case "arm":
                value.attributes.put(DeviceData.KEY_FEATURE_ARM_MODE, DeviceData.KEY_FEATURE_ARM_DISARM);
                break;
            case "battery":
                value.attributes.put(DeviceData.KEY_FEATURE_BATTERY_STATUS, DeviceData.VALUE_IDLE);
                value.attributes.put(DeviceData.KEY_FEATURE_BATTERY_VALUE, "90");
                break;
            case "velocity":
                value.attributes.put(DeviceData.KEY_FEATURE_VELOCITY_X, "0");
                value.attributes.put(DeviceData.KEY_FEATURE_VELOCITY_Y, "0");
                break;
            default:
                value.value = "50";
        }
        return value;
    }

    // ---- the component connection (XEP-0114)

    void run(String host, int port, String secret) throws Exception {
        try (Socket socket = new Socket(host, port)) {
            out = socket.getOutputStream();
            send("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='"
                    + domain + "'>");
            XmlPullParser parser = PacketParserUtils.newXmppParser(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            while (!(parser.next() == XmlPullParser.START_TAG && "stream".equals(parser.getName()))) {
                // Up to the server's stream header.
            }
            String streamId = parser.getAttributeValue(null, "id");
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((streamId + secret).getBytes(StandardCharsets.UTF_8));
            send("<handshake>" + StringUtils.encodeHex(digest) + "</handshake>");
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.END_DOCUMENT) {
                    return;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("handshake".equals(parser.getName())) {
                    System.out.println("Component ready: " + domain);
                    System.out.flush();
                } else if ("error".equals(parser.getName())) {
                    throw new IllegalStateException("Refused: " + PacketParserUtils.parseElement(parser));
                } else {
                    Stanza stanza = PacketParserUtils.parseStanza(parser);
                    if (stanza instanceof IQ) {
                        try {
                            handle((IQ) stanza);
                        } catch (Exception e) {
                            e.printStackTrace();
                            fail((IQ) stanza, XMPPError.Condition.internal_server_error, null);
                        }
                    }
                }
            }
        }
    }

    private synchronized void send(CharSequence xml) throws Exception {
        out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void reply(IQ request, IQ answer) throws Exception {
        answer.setType(IQ.Type.result);
        answer.setStanzaId(request.getStanzaId());
        answer.setFrom(request.getTo());
        answer.setTo(request.getFrom());
        send(answer.toXML());
    }

    private void fail(IQ request, XMPPError.Condition condition, String appCondition) throws Exception {
        XMPPError.Builder error = XMPPError.getBuilder(condition);
        if (appCondition != null) {
            error.addExtension(new StandardExtensionElement(appCondition, DEVICE));
        }
        send(IQ.createErrorResponse(request, error).toXML());
    }

    // ---- requests

    void handle(IQ iq) throws Exception {
        if (iq.getType() == IQ.Type.result || iq.getType() == IQ.Type.error) {
            return;
        }
        String to = iq.getTo().asBareJid().toString();
        Device device = devices.get(to);
        if (iq instanceof DiscoverInfo) {
            discoInfo(iq, device);
        } else if (iq instanceof DiscoverItems) {
            DiscoverItems items = new DiscoverItems();
            if (Media.isCamera(device)) {
                // The part of a camera that pans, tilts and zooms, which its control node lists.
                items.addItem(new DiscoverItems.Item(JidCreate.from(device.jid + "/" + PTZ)));
            }
            reply(iq, items);
        } else if (iq instanceof PubSub) {
            pubsub((PubSub) iq, to, device);
        } else if (iq instanceof TimeIQ) {
            time((TimeIQ) iq);
        } else if (iq instanceof ParametersIQ) {
            parameters((ParametersIQ) iq, to);
        } else if (iq instanceof InstanceIQ) {
            instance((InstanceIQ) iq, to);
        } else if (iq instanceof CameraIQ && Media.isCamera(device)) {
            reply(iq, Media.camera((CameraIQ) iq, device, domain));
        } else if (iq instanceof MicrophoneIQ && Media.isMicrophone(device)) {
            reply(iq, Media.microphone(device));
        } else if (iq instanceof BinaryIQ && Media.isBinary(to.split("@")[0])) {
            reply(iq, Media.binary(to.split("@")[0]));
        } else if (iq instanceof EndpointIQ && Media.isBinary(to.split("@")[0])) {
            EndpointIQ request = (EndpointIQ) iq;
            IQ answer = media.endpoint(request, to.split("@")[0]);
            if (answer == null) {
                fail(iq, XMPPError.Condition.item_not_found, null);
            } else {
                reply(iq, answer);
                if (request.getData().getAction() == com.pelvalin.protocol.binary.EndpointData.Action.MODIFY) {
                    // The endpoint's owner hears that it moved.
                    event(to, iq.getFrom().toString(), "event", StandardExtensionElement.builder("endpoint",
                            "urn:hermess:binary").addAttribute("id", request.getData().getId())
                            .addAttribute("event", "modified").build());
                }
            }
        } else if (device == null) {
            fail(iq, XMPPError.Condition.item_not_found, null);
        } else if (iq instanceof HistoryIQ) {
            history((HistoryIQ) iq, device);
        } else if (iq instanceof DeviceIQ) {
            device((DeviceIQ) iq, device);
        } else if (iq instanceof UnparsedIQ && CORE.equals(iq.getChildElementNamespace())) {
            // A delegation request or event for the device: accepted.
            reply(iq, new EmptyResultIQ());
        } else {
            fail(iq, XMPPError.Condition.feature_not_implemented, null);
        }
    }

    private void discoInfo(IQ request, Device device) throws Exception {
        DiscoverInfo info = new DiscoverInfo();
        if (device != null) {
            info.addIdentity(new DiscoverInfo.Identity("hermess", device.identity, device.name));
            info.addFeature(DEVICE);
            // The pan, tilt and zoom part names the namespace of its commands alone.
            boolean ptz = PTZ.equals(request.getTo().getResourceOrEmpty().toString());
            for (String feature : ptz ? Collections.<String>emptySet() : device.features.keySet()) {
                info.addFeature(DEVICE + "#" + feature);
            }
        } else {
            info.addIdentity(new DiscoverInfo.Identity("hermess", "service", domain));
            info.addFeature(TimeData.NAMESPACE);
            info.addFeature(VIRT);
        }
        reply(request, info);
    }

    private void device(DeviceIQ request, Device device) throws Exception {
        if (request.getDataList() != null || request.getData() == null || request.getData().getFeature() == null) {
            deviceList(request, device);
            return;
        }
        DeviceData asked = request.getData();
        Value value = device.features.get(asked.getFeature());
        if (value == null) {
            fail(request, XMPPError.Condition.item_not_found, null);
            return;
        }
        if (request.getType() == IQ.Type.get) {
            reply(request, new DeviceIQ(stateOf(device, asked.getFeature(), value, true)));
            return;
        }
        String passcode = device.passcodes.get(asked.getFeature());
        if (passcode != null && !passcode.equals(asked.getPasscode())) {
            fail(request, XMPPError.Condition.not_authorized, "passcode-required");
            return;
        }
        synchronized (value) {
            if (asked.getValue() != null) {
                value.value = asked.getValue();
            }
            if (asked.getAttributes() != null) {
                for (Map.Entry<String, String> attribute : asked.getAttributes().entrySet()) {
                    if (!"xmlns:ns".equals(attribute.getKey())) {
                        value.attributes.put(attribute.getKey(), attribute.getValue());
                    }
                }
            }
            value.timestamp = new Date();
        }
        reply(request, new EmptyResultIQ());
        changed(device, asked.getFeature(), value);
    }

    /**
     * The reply to a list get: an items element holding each feature; DeviceIQ writes no children for a list.
     */
    private void deviceList(DeviceIQ request, Device device) throws Exception {
        final StringBuilder items = new StringBuilder();
        List<DeviceData> asked = request.getDataList() != null ? request.getDataList() : Collections.<DeviceData>emptyList();
        for (ExtensionElement element : request.getExtensions()) {
            if (element instanceof DeviceExtension) {
                asked = new ArrayList<>(asked);
                asked.add(((DeviceExtension) element).getData());
            }
        }
        for (DeviceData data : asked) {
            Value value = device.features.get(data.getFeature());
            if (value != null) {
                items.append(new DeviceExtension(stateOf(device, data.getFeature(), value, false)).toXML());
            }
        }
        reply(request, new IQ(PubSubElementType.ITEMS.getElementName(), DEVICE) {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.rightAngleBracket();
                xml.append(items);
                return xml;
            }
        });
    }

    /**
     * A feature's state as DeviceData; a reply written by DeviceIQ carries the timestamp among the attributes, as
     * DeviceIQ writes no timestamp of its own.
     */
    private static DeviceData stateOf(Device device, String feature, Value value, boolean timestampAsAttribute) {
        synchronized (value) {
            Map<String, String> attributes = new HashMap<>(value.attributes);
            if (timestampAsAttribute) {
                attributes.put(DeviceData.KEY_FEATURE_TIMESTAMP, DeviceData.convertTimestamp(value.timestamp));
            }
            return new DeviceData(feature, DEVICE, null, value.value, attributes, value.timestamp);
        }
    }

    /**
     * Records the change and tells each subscriber of the feature's node.
     */
    private void changed(Device device, String feature, Value value) throws Exception {
        DeviceData state = stateOf(device, feature, value, false);
        synchronized (device.history) {
            // Event ids are of one width, so that as text they sort in the order of the events, as the app sorts them.
            device.history.add(new HistoryIQ.Event(String.format("%010d", nextEventId++), state));
        }
        for (String subscriber : subscribers.getOrDefault(device.jid + "/" + feature, Collections.<String>emptySet())) {
            event(device.jid, subscriber, feature, new DeviceExtension(state));
        }
    }

    private void event(String from, String to, String node, ExtensionElement payload)
            throws Exception {
        Message message = new Message(JidCreate.from(to));
        message.setFrom(JidCreate.from(from));
        message.addExtension(new EventElement(EventElementType.items, new ItemsExtension(
                ItemsExtension.ItemsElementType.items, node,
                Collections.singletonList(new PayloadItem<>(String.valueOf(System.nanoTime()), node, payload)))));
        send(message.toXML());
    }

    // ---- pubsub: subscriptions to a device's feature nodes, and to the time service's event/time node

    private void pubsub(PubSub request, String to, Device device) throws Exception {
        if (device == null && !domain.equals(to)) {
            fail(request, XMPPError.Condition.item_not_found, null);
            return;
        }
        // The request's one child: subscribe, unsubscribe or subscriptions, with its node and jid.
        String action = null;
        String node = null;
        String jid = null;
        for (ExtensionElement element : request.getExtensions()) {
            action = element.getElementName();
            if (element instanceof StandardExtensionElement) {
                node = ((StandardExtensionElement) element).getAttributeValue("node");
                jid = ((StandardExtensionElement) element).getAttributeValue("jid");
            } else if (element instanceof NodeExtension) {
                node = ((NodeExtension) element).getNode();
            }
        }
        String key = to + "/" + node;
        if ("subscribe".equals(action)) {
            // The jid is stored as the request gives it, with no check against the sender, unlike
            // a XEP-0060 pubsub service, which rejects a subscribe whose jid has a bare part other
            // than the sender's.
            subscribers.computeIfAbsent(key, k -> new CopyOnWriteArraySet<>()).add(jid);
            PubSub answer = new PubSub();
            answer.addExtension(new Subscription(jid, node, null, Subscription.State.subscribed));
            reply(request, answer);
        } else if ("unsubscribe".equals(action)) {
            Set<String> nodeSubscribers = subscribers.get(key);
            if (nodeSubscribers != null) {
                nodeSubscribers.remove(jid);
            }
            // An unsubscribe from a node the jid never subscribed to still gets an empty result
            // here, whereas a XEP-0060 service answers it with an unexpected-request error
            // carrying not-subscribed.
            reply(request, new EmptyResultIQ());
        } else if ("subscriptions".equals(action)) {
            List<Subscription> list = new ArrayList<>();
            // Only the one node named in the request is looked up; with no node the key ends in
            // "/null" and the list comes back empty, where a XEP-0060 service lists the sender's
            // subscriptions on every node.
            for (String subscriber : subscribers.getOrDefault(key, Collections.<String>emptySet())) {
                if (subscriber.equals(request.getFrom().toString())) {
                    list.add(new Subscription(subscriber, node, null, Subscription.State.subscribed));
                }
            }
            PubSub answer = new PubSub();
            answer.addExtension(new SubscriptionsExtension(node, list));
            reply(request, answer);
        } else {
            fail(request, XMPPError.Condition.feature_not_implemented, null);
        }
    }

    // ---- history of a device's changes

    private void history(HistoryIQ request, Device device) throws Exception {
        List<HistoryIQ.Event> events;
        synchronized (device.history) {
            events = new ArrayList<>(device.history);
        }
        String feature = request.getCriteria() != null && request.getCriteria().startsWith("feature=")
                ? request.getCriteria().substring("feature=".length()) : null;
        List<HistoryIQ.Event> selected = new ArrayList<>();
        for (HistoryIQ.Event event : events) {
            long when = event.getContent().getTimestamp().getTime();
            if ((feature == null || feature.equals(event.getContent().getFeature()))
                    && (request.getBegin() == null || when >= request.getBegin().toTime())
                    && (request.getEnd() == null || when <= request.getEnd().toTime())) {
                selected.add(event);
            }
        }
        if (request.getOrder() != HistoryIQ.Order.ASCENDING) {
            Collections.reverse(selected);
        }
        if (request.getId() != null) {
            for (int i = 0; i < selected.size(); i++) {
                if (selected.get(i).getId().equals(request.getId())) {
                    selected = selected.subList(i, selected.size());
                    break;
                }
            }
        }
        int offset = request.getOffset() != null ? Math.min(request.getOffset(), selected.size()) : 0;
        int end = request.getCount() != null ? Math.min(selected.size(), offset + request.getCount()) : selected.size();
        HistoryIQ answer = new HistoryIQ();
        answer.setOffset(offset);
        answer.setCount(end - offset);
        answer.setTotal(selected.size());
        answer.setOrder(request.getOrder());
        answer.getEvents().addAll(selected.subList(offset, end));
        reply(request, answer);
    }

    // ---- time at the component's domain

    private void time(TimeIQ request) throws Exception {
        if (request.getType() == IQ.Type.set && request.getData() != null && request.getData().getValue() != null) {
            clockOffset = request.getData().getValue().toTime() - System.currentTimeMillis();
            reply(request, new EmptyResultIQ());
            TimeData now = now();
            for (String subscriber : subscribers.getOrDefault(domain + "/" + TIME_NODE, Collections.<String>emptySet())) {
                event(domain, subscriber, TIME_NODE, new TimeExtension(now));
            }
        } else {
            reply(request, new TimeIQ(now()));
        }
    }

    private TimeData now() {
        TimeData data = new TimeData();
        data.setState(TimeData.TimeState.SYS);
        data.setValue(new Timestamp(System.currentTimeMillis() + clockOffset));
        return data;
    }

    // ---- virtual definitions and their instances

    private void parameters(ParametersIQ request, String to) throws Exception {
        List<Parameter> parameters = definitions.get(to.split("@")[0]);
        if (parameters == null) {
            fail(request, XMPPError.Condition.item_not_found, null);
            return;
        }
        ParametersIQ answer = new ParametersIQ();
        answer.getParameters().addAll(parameters);
        reply(request, answer);
    }

    private void instance(InstanceIQ request, String to) throws Exception {
        if (request.getAction() == InstanceIQ.Action.CREATE) {
            if (!definitions.containsKey(request.getDefinition())) {
                virtError(request, XMPPError.Condition.item_not_found, "unknown-definition");
                return;
            }
            String id = request.getDefinition() + "-" + (nextEventId++);
            InstanceIQ created = new InstanceIQ();
            created.setId(id);
            created.setDefinition(request.getDefinition());
            created.setState(request.getState() != null ? request.getState() : InstanceIQ.State.ACTIVE);
            created.getArguments().addAll(request.getArguments());
            instances.put(id + "@" + domain, created);
            InstanceIQ answer = new InstanceIQ();
            answer.setId(id);
            reply(request, answer);
            return;
        }
        InstanceIQ instance = instances.get(to);
        if (instance == null) {
            fail(request, XMPPError.Condition.item_not_found, null);
        } else if (request.getAction() == InstanceIQ.Action.DESTROY) {
            instances.remove(to);
            reply(request, new EmptyResultIQ());
        } else if (request.getType() == IQ.Type.get) {
            reply(request, copy(instance));
        } else if (request.getState() != null) {
            if (request.getState() == instance.getState()) {
                virtError(request, XMPPError.Condition.conflict, request.getState() == InstanceIQ.State.ACTIVE
                        ? "instance-active" : "instance-inactive");
                return;
            }
            instance.setState(request.getState());
            reply(request, new EmptyResultIQ());
        } else {
            for (Argument argument : request.getArguments()) {
                instance.getArguments().removeIf(known -> known.getName().equals(argument.getName()));
                instance.getArguments().add(argument);
            }
            reply(request, new EmptyResultIQ());
        }
    }

    private static InstanceIQ copy(InstanceIQ instance) {
        InstanceIQ copy = new InstanceIQ();
        copy.setDefinition(instance.getDefinition());
        copy.setState(instance.getState());
        copy.getArguments().addAll(instance.getArguments());
        return copy;
    }

    private void virtError(IQ request, XMPPError.Condition condition, String virtCondition) throws Exception {
        XMPPError.Builder error = XMPPError.getBuilder(condition);
        error.addExtension(new StandardExtensionElement(virtCondition, VIRT));
        send(IQ.createErrorResponse(request, error).toXML());
    }

    public static void main(String[] args) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(args[4])), StandardCharsets.UTF_8));
        new Component(args[2], seed, new Media(args[0])).run(args[0], Integer.parseInt(args[1]), args[3]);
    }
}
