package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastTracking;
import com.amazon.avod.util.DLog;
import com.android.tools.r8.GeneratedOutlineSupport;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Collects the <Tracking> children of <TrackingEvents>, in document order. A single malformed
 * <Tracking> is logged and skipped instead of failing the whole list.
 */
public class VastTrackingEventsParser {

    /**
     * Parse the TrackingEvents element which contains the Tracking elements.
     * @param parser               The Xml parser.
     * @return                      List of VastTracking elements.
     * @throws XmlPullParserException   For observing XML-related errors during parsing.
     * @throws IOException              For IO-related errors during parsing.
     */
    @Nonnull
    public static List<VastTracking> parse(@Nonnull final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        final ImmutableList.Builder<VastTracking> builder = new ImmutableList.Builder<>();

        while(!ParserUtils.closingTagReached(parser, "TrackingEvents")) {
            if (GeneratedOutlineSupport.outline54(parser, "Tracking")) {
                final VastTracking vastTracking;
                try {
                    vastTracking = VastTrackingParser.parse(parser);
                    builder.add(vastTracking);
                } catch (XmlPullParserException e) {
                    // Only XmlPullParserException is swallowed. An IOException still propagates to
                    // the caller.
                    DLog.warnf("Ignoring un-parsable VastTracking element, %s", e);
                    continue;
                }
            }
        }
        return builder.build();
    }
}
