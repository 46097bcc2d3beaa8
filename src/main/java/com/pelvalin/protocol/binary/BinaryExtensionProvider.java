/*
 * Lets Smack turn a binary extension element into a BinaryExtension by handing the parser to
 * BinaryData, which reads until the closing binary tag.
 */
package com.pelvalin.protocol.binary;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Pelvalin Binary extension element parser
 */
public class BinaryExtensionProvider extends ExtensionElementProvider<BinaryExtension> {

    @Override
    public BinaryExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
        return new BinaryExtension(new BinaryData(parser));
    }
}
