package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastResourceIFrame;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parsing helper to extract the information from a vast document to be used by
 * the ad parsing framework. Should only be used in {@link VastResourceParser}
 * as the Vast resource parsing framework expects that a child resource element &lt;IFrameResource&gt; data is in the current element.
 */
public class VastResourceIFrameParser {

    private static final String IFRAME_RESOURCE_ELEMENT = "IFrameResource";

    /**
     * Reads the IFrameResource element at the parser's current position as a URI, so the parser
     * must already sit on that element.
     */
    public static VastResourceIFrame parse(@Nonnull final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        // Fails fast with a NullPointerException naming "parser" instead of failing later inside
        // ParserUtils.
        Preconditions.checkNotNull(parser, "parser");
        final URI iframeResourceUri = ParserUtils.parseUri(parser, IFRAME_RESOURCE_ELEMENT);
        return new VastResourceIFrame(iframeResourceUri);
    }
}
