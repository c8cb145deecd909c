/*
 * Builds a VastIcon from an Icon element. Its attributes are read while the parser sits on the
 * Icon start tag, and then child tags are walked with nextTag until the closing Icon tag. Resource
 * children are handed to the static, iframe and HTML resource parsers, IconClicks is read in a
 * nested loop, and IconViewTracking URIs are collected in document order.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastException;
import com.amazon.avod.ads.parser.vast.VastIcon;
import com.amazon.avod.ads.parser.vast.VastIconClicks;
import com.amazon.avod.ads.parser.vast.VastResource;
import com.amazon.avod.ads.parser.vast.VastTimeSpan;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.URI;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility class for parsing the Icon element.
 */
public class VastIconParser {

    public static VastIcon parse(final XmlPullParser parser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        final ImmutableList.Builder<URI> iconViewTrackingBuilder = new ImmutableList.Builder<>();
        VastIconClicks iconClicks = null;
        String program = null;
        // Width and height stay 0, and the other attributes stay null, when the Icon tag omits
        // them.
        int width = 0;
        int height = 0;
        String xPosition = null;
        String yPosition = null;
        VastTimeSpan offset = null;
        VastTimeSpan duration = null;
        String apiFramework = null;

        VastResource iconResource = null;

        // add attributes (if any)
        for (int i = 0, length = parser.getAttributeCount(); i < length; i++) {
            final String attrName = parser.getAttributeName(i);
            final String attrValue = parser.getAttributeValue(i);
            if (attrName.equals("program")) {
                program = attrValue;
            } else if (attrName.equals("width")) {
                width = ParserUtils.parseInt(attrValue);
            } else if (attrName.equals("height")) {
                height = ParserUtils.parseInt(attrValue);
            } else if (attrName.equals("xPosition")) {
                xPosition = attrValue;
            } else if (attrName.equals("yPosition")) {
                yPosition = attrValue;
            } else if (attrName.equals("duration")) {
                duration = VastTimeSpan.parseXmlTime(attrValue);
            } else if (attrName.equals("offset")) {
                offset = VastTimeSpan.parseXmlTime(attrValue);
            } else if (attrName.equals("apiFramework")) {
                apiFramework = attrValue;
            }
        }

        while (!ParserUtils.closingTagReached(parser, "Icon")) {
            parser.nextTag();
            final String tagName = parser.getName();

            // Each resource child overwrites iconResource, so with several resources the last one
            // wins, and with none it stays null.
            if (tagName.equals("StaticResource")) {
                iconResource = VastResourceStaticParser.parse(parser);
            } else if (tagName.equals("IFrameResource")) {
                iconResource = VastResourceIFrameParser.parse(parser);
            } else if (tagName.equals("HTMLResource")) {
                iconResource = VastResourceHTMLParser.parse(parser);
            } else if (tagName.equals("IconClicks")) {
                Preconditions.checkNotNull(parser, "parser");
                final ImmutableList.Builder<URI> iconClickTrackingBuilder = new ImmutableList.Builder<>();
                int iconClickThroughCount = 0;
                URI iconClickThrough = null;

                // Walks IconClicks until its closing tag, keeping the last IconClickThrough and
                // every IconClickTracking URI in order.
                while (!ParserUtils.closingTagReached(parser, "IconClicks")) {
                    parser.nextTag();
                    final String clickTagName = parser.getName();
                    if (clickTagName.equals("IconClickThrough")) {
                        iconClickThrough = ParserUtils.parseUri(parser, clickTagName);
                        iconClickThroughCount++;
                    } else if (clickTagName.equals("IconClickTracking")) {
                        iconClickTrackingBuilder.add(ParserUtils.parseUri(parser, clickTagName));
                    }
                }
                // More than one IconClickThrough is rejected: two such children make the count 2,
                // which throws a VastException carrying ICON_CLICKS_EXCESS_ICON_CLICK_THROUGH and
                // abandons the whole Icon.
                if (iconClickThroughCount > 1) {
                    throw new VastException(VastError.ICON_CLICKS_EXCESS_ICON_CLICK_THROUGH);
                }
                // iconClickThrough is null when IconClicks has no such child; a later IconClicks
                // element replaces this one.
                iconClicks = new VastIconClicks(iconClickTrackingBuilder.build(), iconClickThrough);
            } else if (tagName.equals("IconViewTracking")) {
                final URI iconViewTrackingUri = ParserUtils.parseUri(parser, tagName);
                iconViewTrackingBuilder.add(iconViewTrackingUri);
            }
        }

        return new VastIcon(program, width, height, xPosition, yPosition, offset, duration, apiFramework, iconResource, iconClicks,
                iconViewTrackingBuilder.build());
    }
}
