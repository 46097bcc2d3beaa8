/*
 * Lets Smack turn a binary IQ child element into a BinaryIQ by parsing it through the BinaryData
 * constructor.
 */
package com.pelvalin.protocol.binary;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Pelvalin Binary IQ parser
 */
public class BinaryIQProvider extends IQProvider<BinaryIQ> {

    @Override
    public BinaryIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
        return new BinaryIQ(new BinaryData(parser));
    }
}
