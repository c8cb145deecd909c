/*
 * Turns a StaticResource element into a VastResourceStatic from its required creativeType and its
 * URI text.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastResourceStatic;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a &lt;StaticResource&gt; element: its creativeType attribute and its URI text.
 * The parser must sit on the element's start tag; it is left on the element's end tag.
 */
public class VastResourceStaticParser {

    public static VastResourceStatic parse(@Nonnull final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");
        final String creativeType = parser.getAttributeValue(null, "creativeType");
        // Without creativeType, parsing stops with XmlPullParserException before the text is read,
        // and the parser stays on the start tag.
        if (creativeType == null) {
            throw new XmlPullParserException("StaticResource without creativeType");
        }
        // Runs only after creativeType is known to be present, then reads the text and moves the
        // parser to the end tag.
        final URI uri = ParserUtils.parseUri(parser, "StaticResource");
        return new VastResourceStatic(creativeType, uri);
    }
}
