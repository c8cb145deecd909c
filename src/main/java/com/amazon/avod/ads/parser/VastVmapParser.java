/*
 * Factory for the XML pull parsers that all VAST and VMAP reading starts from; its private
 * constructor means it is never instantiated.
 */
package com.amazon.avod.ads.parser;

import android.util.Xml;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Creates the pull parsers that the VAST and VMAP document parsers read.
 */
public final class VastVmapParser {
    private VastVmapParser() {
    }

    /**
     * @return a namespace-aware parser over the stream, sitting on the document's root start tag
     * (VMAP or VAST), as the document parsers expect.
     */
    @Nonnull
    public static XmlPullParser createParser(@Nonnull final InputStream stream)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(stream, "stream");
        final XmlPullParser parser = Xml.newPullParser();
        // Features must be set before input is given, because XmlPullParser rejects feature
        // changes once parsing has begun.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser detect the encoding from the XML declaration or byte
        // order mark.
        parser.setInput(stream, null);
        // Skips the prolog and whitespace to reach the root start tag. If the first content is not
        // a tag, XmlPullParserException is thrown.
        parser.nextTag();
        return parser;
    }
}
