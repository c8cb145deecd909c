/*
 * Turns an AdParameters element into a VastAdParameters value. It reads the attribute first,
 * because reading the text moves the parser off the start tag.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastAdParameters;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an &lt;AdParameters&gt; element: its xmlEncoded attribute and its text.
 * The parser must sit on the element's start tag; it is left on the element's end tag.
 */
public class VastAdParametersParser {

    public static VastAdParameters parse(@Nonnull final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");
        final String xmlEncoded = parser.getAttributeValue(null, "xmlEncoded");
        // An absent attribute means not encoded; only a present value is passed to
        // ParserUtils.parseBoolean.
        final boolean isXmlEncoded = xmlEncoded != null && ParserUtils.parseBoolean(xmlEncoded);
        final String value = ParserUtils.getTextNode(parser, "AdParameters");
        // A null from getTextNode becomes an empty string, so the result never holds null text.
        return new VastAdParameters(isXmlEncoded, value == null ? "" : value);
    }
}
