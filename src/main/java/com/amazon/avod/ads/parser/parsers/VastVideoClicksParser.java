/*
 * Reads a VideoClicks element into a VastVideoClicks by stepping through its child tags until the
 * closing VideoClicks tag. Each recognised child is handed to VastVideoClickLinkParser together
 * with that child's own tag name.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastVideoClickLink;
import com.amazon.avod.ads.parser.vast.VastVideoClicks;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility class for parsing the VideoClicks elements.
 */
public class VastVideoClicksParser {

    /**
     * Parse the VideoClicks element
     * @param parser               The Xml parser.
     * @return                      {@link VastVideoClicks}
     * @throws XmlPullParserException   For XML-related errors during parsing.
     * @throws IOException              For IO-related errors during parsing.
     */
    @Nonnull
    public static VastVideoClicks parse(@Nonnull final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        // ClickTracking and CustomClick links accumulate in document order, while ClickThrough is
        // a single value that stays null when absent.
        final ImmutableList.Builder<VastVideoClickLink> clickTrackingBuilder = new ImmutableList.Builder<>();
        final ImmutableList.Builder<VastVideoClickLink> customClickBuilder = new ImmutableList.Builder<>();
        VastVideoClickLink clickThrough = null;

        // Tags other than the three recognised names are skipped, including end tags reached by
        // nextTag.
        while(!ParserUtils.closingTagReached(parser, "VideoClicks")) {
            parser.nextTag();
            final String tagName = parser.getName();

            if (tagName.equals("ClickTracking")) {
                clickTrackingBuilder.add(VastVideoClickLinkParser.parse(parser, "ClickTracking"));
            } else if (tagName.equals("CustomClick")) {
                customClickBuilder.add(VastVideoClickLinkParser.parse(parser, "CustomClick"));
            } else if (tagName.equals("ClickThrough")) {
                // A repeated ClickThrough overwrites the earlier one, so the last one in the
                // document is kept.
                clickThrough = VastVideoClickLinkParser.parse(parser, "ClickThrough");
            }
        }

        return new VastVideoClicks(clickThrough, clickTrackingBuilder.build(), customClickBuilder.build());
    }
    
}
