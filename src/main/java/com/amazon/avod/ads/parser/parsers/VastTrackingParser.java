/*
 * Turns one Tracking element into a VastTracking: the event and offset attributes are read from
 * the start tag, then the element's text is parsed as the tracking URI.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastOffset;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VastTrackingParser {

    public static VastTracking parse(@Nonnull final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        VastTrackingEventType eventType = null;
        VastOffset offset = null;

        // add attributes (if any)
        for (int i = 0, length = parser.getAttributeCount(); i < length; i++) {
            final String attrName = parser.getAttributeName(i);
            final String attrValue = parser.getAttributeValue(i);
            if (attrName.equals("event")) {
                eventType = ParserUtils.enumValueOf(VastTrackingEventType.class, attrValue);
            } else if (attrName.equals("offset")) {
                offset = VastOffset.parseXmlString(attrValue);
            }
        }
        // We will use the parseUri method to parse the tag data into a URI
        final URI uri = ParserUtils.parseUri(parser, "Tracking");
        return new VastTracking(eventType, offset, uri, null);
    }
}
