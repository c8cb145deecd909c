/*
 * Turns an Impression element into a VastImpression made of its optional id and its URI.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastImpression;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an &lt;Impression&gt; element: its optional id attribute and its URI text.
 * The parser must sit on the element's start tag; it is left on the element's end tag.
 */
public class VastImpressionParser {

    public static VastImpression parse(@Nonnull final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");
        // Read before parseUri, because parseUri moves the parser off the start tag.
        final String id = parser.getAttributeValue(null, "id");
        // Any error parsing the URI text comes from ParserUtils.parseUri and is not caught here.
        final URI uri = ParserUtils.parseUri(parser, "Impression");
        return new VastImpression(id, uri);
    }
}
