/*
 * Builds an InstanceIQ from an instance element: its id, definition, action and state attributes,
 * then one Argument per argument child. Unknown action or state text makes InstanceIQ's parse
 * methods throw, which aborts this parse.
 */
package com.pelvalin.protocol.virt;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class InstanceIQProvider extends IQProvider<InstanceIQ> {

    @Override
    public InstanceIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
        InstanceIQ iq = new InstanceIQ();
        iq.setId(parser.getAttributeValue(null, "id"));
        iq.setDefinition(parser.getAttributeValue(null, "definition"));

        String action = parser.getAttributeValue(null, "action");
        if (action != null) {
            iq.setAction(InstanceIQ.Action.parse(action));
        }

        String state = parser.getAttributeValue(null, "state");
        if (state != null) {
            iq.setState(InstanceIQ.State.parse(state));
        }

        // The loop starts from the current event, the instance start tag, which matches neither
        // test. It ends at the closing instance tag or the end of the document.
        while (true) {
            int eventType = parser.getEventType();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

            if (eventType == XmlPullParser.START_TAG && "argument".equals(parser.getName())) {
                // A missing value attribute gives a null value, which InstanceIQ then leaves out
                // when writing.
                Argument argument = new Argument(parser.getAttributeValue(null, "name"),
                        parser.getAttributeValue(null, "value"));
                iq.getArguments().add(argument);
            }
            else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("instance")) {
                break;
            }

            parser.next();
        }

        return iq;
    }

}
