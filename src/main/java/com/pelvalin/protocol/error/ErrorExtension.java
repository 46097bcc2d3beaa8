/*
 * Reads the namespace and type attribute of the parser's current element, then logs at debug level
 * the parser's property named error. Its only constructor is private.
 */
package com.pelvalin.protocol.error;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;

class ErrorExtension {
  private static final Logger logger = LoggerFactory.getLogger(ErrorExtension.class);

  private final static String KEY_ERROR_TYPE = "type";
  private final String errorNamespace;
  private final String errorType;

  private ErrorExtension(XmlPullParser parser) {
    this.errorNamespace = parser.getNamespace();
    this.errorType = parser.getAttributeValue("", KEY_ERROR_TYPE);

    XmlPullParser errorProperty = (XmlPullParser) parser.getProperty("error");

    logger.debug(errorProperty.toString());
  }
}
