/*
 * Reads a parameters element into a ParametersIQ by walking parser events and adding one Parameter
 * per parameter start tag. It stops at the closing parameters tag or the end of the document.
 */
package com.pelvalin.protocol.virt;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ParametersIQProvider extends IQProvider<ParametersIQ> {

    @Override
    public ParametersIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
        ParametersIQ iq = new ParametersIQ();

        while (true) {
            int eventType = parser.getEventType();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

            if (eventType == XmlPullParser.START_TAG && "parameter".equals(parser.getName())) {
                Parameter parameter = new Parameter(parser.getAttributeValue(null, "name"),
                        Parameter.Type.parse(parser.getAttributeValue(null, "type")), Boolean.parseBoolean(parser.getAttributeValue(null, "optional")));
                // Default and description are set afterwards and stay null when their attributes
                // are absent.
                parameter.setDefault(parser.getAttributeValue(null, "default"));
                parameter.setDescription(parser.getAttributeValue(null, "description"));
                iq.getParameters().add(parameter);
            }
            else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("parameters")) {
                break;
            }

            parser.next();
        }

        return iq;
    }

}
