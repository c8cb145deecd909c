/*
 * One reader serves several click elements. The caller passes the element's tag name, and it goes
 * on to parseUri.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastVideoClickLink;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a ClickThrough, ClickTracking or CustomClick element: its optional id and its URI text.
 * The parser must sit on the element's start tag; it is left on the element's end tag.
 */
public class VastVideoClickLinkParser {

    /**
     * tagName must name the element the parser sits on. It is not null-checked here, only the
     * parser is.
     */
    public static VastVideoClickLink parse(@Nonnull final XmlPullParser parser, @Nonnull final String tagName)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");
        final String id = parser.getAttributeValue(null, "id");
        final URI uri = ParserUtils.parseUri(parser, tagName);
        return new VastVideoClickLink(id, uri);
    }
}
