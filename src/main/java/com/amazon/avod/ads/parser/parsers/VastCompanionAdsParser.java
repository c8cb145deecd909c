/*
 * Reads a CompanionAds element from an XmlPullParser positioned on its start tag. It takes the
 * optional required attribute, then loops until ParserUtils.closingTagReached reports the closing
 * tag, collecting a VastCompanion from parseCompanion for each Companion child into an immutable
 * list. parseCompanion works the same way one level down: it reads id and size attributes, then
 * passes each child tag to the resource, parameter, tracking and URI helpers. It rejects a
 * companion unless exactly one resource tag was seen.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastAdParameters;
import com.amazon.avod.ads.parser.vast.VastCompanion;
import com.amazon.avod.ads.parser.vast.VastCompanionAds;
import com.amazon.avod.ads.parser.vast.VastCompanionClickTracking;
import com.amazon.avod.ads.parser.vast.VastException;
import com.amazon.avod.ads.parser.vast.VastResource;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.android.tools.r8.GeneratedOutlineSupport;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Used to process the CompanionAds portion of the VAST parser
 */
public class VastCompanionAdsParser {
    /**
     * Processes the CompanionAds tag and returns required data
     * 
     * @param parser The XmlPullParser currently located on the CompanionAds tag
     * @return The vast data for the CompanionAds tag
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static VastCompanionAds parse(final XmlPullParser parser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");
        final ImmutableList.Builder<VastCompanion> companionsBuilder = new ImmutableList.Builder<>();
        String name, value;

        // Stays null when the tag carries no required attribute, and that null is passed into
        // VastCompanionAds.
        VastCompanionAds.AdsRequired required = null;
        // Get all the attributes for the CompanionAds tag
        for (int i = 0, attributeCount = parser.getAttributeCount(); i < attributeCount; ++i) {
            name = parser.getAttributeName(i);
            value = parser.getAttributeValue(i);

            if (name.equals("required")) {
                required = ParserUtils.enumValueOf(VastCompanionAds.AdsRequired.class, value);
            }
        }

        // Process all the child tags until we reach </CompanionAds>
        while (!ParserUtils.closingTagReached(parser, "CompanionAds")) {
            if (GeneratedOutlineSupport.outline54(parser, "Companion")) {
                companionsBuilder.add(parseCompanion(parser));
            }
        }

        // Companions keep the order in which they appeared in the document, since
        // ImmutableList.Builder preserves insertion order.
        return new VastCompanionAds(required, companionsBuilder.build());
    }

    private static VastCompanion parseCompanion(final XmlPullParser parser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");
        // Width and height default to 0 when absent. The asset and expanded sizes stay null
        // instead, which keeps a missing attribute distinct from an explicit zero.
        int width = 0;
        int height = 0;
        Integer assetWidth = null;
        Integer assetHeight = null;
        Integer expandedWidth = null;
        Integer expandedHeight = null;
        String apiFramework = null;
        String adSlotId = null;
        String id = null;
        List<VastTracking> trackings = null;
        String altText = null;
        VastAdParameters adParameters = null;
        VastResource resource = null;
        URI clickThroughUri = null;
        // Click trackings accumulate in document order. Every other child value is a single field,
        // so a repeated child tag overwrites the earlier value.
        final ImmutableList.Builder<VastCompanionClickTracking> companionClickTrackings = new ImmutableList.Builder<>();

        String name, value;
        // Get all the attributes for the Companion tag
        for (int i = 0, attributeCount = parser.getAttributeCount(); i < attributeCount; ++i) {
            name = parser.getAttributeName(i);
            value = parser.getAttributeValue(i);

            if (name.equals("id")) {
                id = value;
            } else if (name.equals("width")) {
                width = ParserUtils.parseInt(value);
            } else if (name.equals("height")) {
                height = ParserUtils.parseInt(value);
            } else if (name.equals("assetWidth")) {
                assetWidth = ParserUtils.parseInt(value);
            } else if (name.equals("assetHeight")) {
                assetHeight = ParserUtils.parseInt(value);
            } else if (name.equals("expandedWidth")) {
                expandedWidth = ParserUtils.parseInt(value);
            } else if (name.equals("expandedHeight")) {
                expandedHeight = ParserUtils.parseInt(value);
            } else if (name.equals("apiFramework")) {
                apiFramework = value;
            } else if (name.equals("adSlotID")) {
                adSlotId = value;
            }
        }

        // The Companion tag should only contain a single resource tag so we'll keep a count to ensure no additional or missing tags
        int oneChildAdTagConstraint = 0;
        // Process all the child tags until we reach the </Companion> tag which breaks the while
        while (!ParserUtils.closingTagReached(parser, "Companion")) {
            // Get the next tag
            parser.nextTag();
            // Get the name of the tag
            final String tagName = parser.getName();

            // Each of the three resource tags sets resource and bumps the counter, so a second
            // resource tag replaces the first one but is still counted. Tag names that match no
            // branch are not processed.
            if (tagName.equals("StaticResource")) {
                resource = VastResourceStaticParser.parse(parser);
                oneChildAdTagConstraint++;
            } else if (tagName.equals("IFrameResource")) {
                resource = VastResourceIFrameParser.parse(parser);
                oneChildAdTagConstraint++;
            } else if (tagName.equals("HTMLResource")) {
                resource = VastResourceHTMLParser.parse(parser);
                oneChildAdTagConstraint++;
            } else if (tagName.equals("AdParameters")) {
                adParameters = VastAdParametersParser.parse(parser);
            } else if (tagName.equals("AltText")) {
                altText = ParserUtils.getTextNode(parser, "AltText");
            } else if (tagName.equals("CompanionClickThrough")) {
                clickThroughUri = ParserUtils.parseUri(parser, tagName);
            } else if (tagName.equals("CompanionClickTracking")) {
                // Defaults to 0 when the element has no id attribute. XmlPullParser exposes
                // attributes only while positioned on a start tag, so they are read before
                // ParserUtils.parseUri handles the element.
                int clickTrackingId = 0;
                for (int i = 0, attributeCount = parser.getAttributeCount(); i < attributeCount; ++i) {
                    name = parser.getAttributeName(i);
                    value = parser.getAttributeValue(i);

                    if (name.equals("id")) {
                        clickTrackingId = ParserUtils.parseInt(value);
                    }
                }

                final URI clickTrackingUri = ParserUtils.parseUri(parser, "CompanionClickTracking");
                companionClickTrackings.add(new VastCompanionClickTracking(clickTrackingId, clickTrackingUri));
            } else if (tagName.equals("TrackingEvents")) {
                // A later TrackingEvents element replaces the list from an earlier one instead of
                // appending to it.
                trackings = VastTrackingEventsParser.parse(parser);
            }
        }

        // Check that we have processed exactly one resource tag
        if (oneChildAdTagConstraint != 1) {
            throw new VastException(VastError.COMPANION_MULTIPLE_CHILD_TAGS);
        }

        // Argument order must match the VastCompanion constructor. Trackings, clickThroughUri,
        // altText and adParameters stay null when their tags are absent, while the click-tracking
        // list is built even when empty.
        return new VastCompanion(id, width, height, assetWidth, assetHeight, expandedWidth, expandedHeight, apiFramework, adSlotId, resource, trackings,
                clickThroughUri, companionClickTrackings.build(), altText, adParameters);
    }
}
