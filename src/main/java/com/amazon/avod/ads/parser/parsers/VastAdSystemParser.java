/*
 * Turns an AdSystem element into a VastAdSystem. It reads the version attribute while the parser
 * is still on the start tag, then the text.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastAdSystem;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an &lt;AdSystem&gt; element: its optional version attribute and the ad server name.
 * The parser must sit on the element's start tag; it is left on the element's end tag.
 */
public class VastAdSystemParser {

    public static VastAdSystem parse(@Nonnull final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");
        // Must come before getTextNode, which moves the parser to the end tag where attributes can
        // no longer be read.
        final String version = parser.getAttributeValue(null, "version");
        final String adServer = ParserUtils.getTextNode(parser, "AdSystem");
        // Either value may be null: the version when the attribute is absent, and the server name
        // as getTextNode returns it.
        return new VastAdSystem(version, adServer);
    }
}
