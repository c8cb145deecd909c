/*
 * Turns a VMAP XML stream into a VmapDocument by recursive descent over an XmlPullParser that the
 * caller has already placed on the opening VMAP tag. Each parse method first reads the attributes
 * of the tag the parser is on. It then calls nextTag and dispatches on the tag name until
 * ParserUtils reports that element's closing tag. The single parser is shared state that every
 * helper moves forward, and each helper returns with it at its own closing tag so the caller's
 * loop can resume. VAST payloads go to VastDocumentParser, and text and URIs are read through
 * ParserUtils.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastDocument;
import com.amazon.avod.ads.parser.vast.VastOffset;
import com.amazon.avod.ads.parser.vast.VastTimeSpan;
import com.amazon.avod.ads.parser.vmap.VmapAdBreak;
import com.amazon.avod.ads.parser.vmap.VmapAdSource;
import com.amazon.avod.ads.parser.vmap.VmapAdTagURI;
import com.amazon.avod.ads.parser.vmap.VmapAdTagURITemplateType;
import com.amazon.avod.ads.parser.vmap.VmapBreakType;
import com.amazon.avod.ads.parser.vmap.VmapCustomAdData;
import com.amazon.avod.ads.parser.vmap.VmapDocument;
import com.amazon.avod.ads.parser.vmap.VmapException;
import com.amazon.avod.ads.parser.vmap.VmapExtension;
import com.amazon.avod.ads.parser.vmap.VmapTracking;
import com.amazon.avod.ads.parser.vmap.VmapTrackingEventType;
import com.amazon.avod.ads.parser.vmap.VmapVastAdData;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Parses the VMAP document.
 */
public class VmapDocumentParser {
    /**
     * Reads only the version attribute, trimmed, from the current tag; other root attributes are
     * ignored. AdBreak children are kept in document order, a later Extensions block replaces an
     * earlier one, and extensions stay null when the document has none. A null parser throws
     * NullPointerException.
     */
    public static VmapDocument parse(@Nonnull final XmlPullParser parser) throws XmlPullParserException, IOException {
        checkNotNull(parser, "parser");

        final ImmutableList.Builder<VmapAdBreak> adBreaks = ImmutableList.builder();
        String version = null;
        List<VmapExtension> extensions = null;

        final int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; ++i) {
            final String attrName = parser.getAttributeName(i);
            final String attrValue = parser.getAttributeValue(i);

            if (attrName.equals("version")) {
                version = attrValue.trim();
            }
        }

        // Tag names are matched at any depth, so an unrecognized element is stepped into and its
        // descendants are checked by this same loop instead of being skipped as a unit.
        while (!ParserUtils.closingTagReached(parser, "VMAP")) {
            // Move to the next tag parser
            parser.nextTag();
            final String openTagName = parser.getName();

            if (openTagName.equals("AdBreak")) {
                VmapAdBreak adBreak = parseAdBreak(parser);
                adBreaks.add(adBreak);
            } else if (openTagName.equals("Extensions")) {
                extensions = parseExtensions(parser);
            }
        }

        return new VmapDocument(version, adBreaks.build(), extensions);
    }

    /**
     * Builds one ad break from the AdBreak tag under the parser. Missing timeOffset, breakType,
     * breakId or repeatAfter attributes stay null; breakId is kept untrimmed, while timeOffset and
     * repeatAfter go through the VAST offset and time parsers.
     */
    private static VmapAdBreak parseAdBreak(@Nonnull final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        checkNotNull(parser, "parser");

        final List<VmapTracking> trackingEvents = new LinkedList<>();
        VastOffset timeOffset = null;
        VmapBreakType breakType = null;
        String breakId = null;
        VastTimeSpan repeatAfter = null;

        final int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; ++i) {
            final String attrName = parser.getAttributeName(i);
            final String attrValue = parser.getAttributeValue(i);

            if (attrName.equals("timeOffset")) {
                timeOffset = VastOffset.parseXmlString(attrValue);
            } else if (attrName.equals("breakType")) {
                // breakType is a comma-separated list. Each piece is trimmed and matched
                // case-sensitively against the enum constant names, pieces that match no constant
                // are dropped, and the set builder collapses repeats. If every piece fails,
                // breakType is still a non-null VmapBreakType with an empty set.
                final ImmutableSet.Builder<VmapBreakType.BreakType> breakTypes = ImmutableSet.builder();
                for (String breakTypeValue : attrValue.split(",")) {
                    try {
                        breakTypes.add(VmapBreakType.BreakType.valueOf(breakTypeValue.trim()));
                    } catch (IllegalArgumentException e) {
                        // Unknown break types are skipped
                    }
                }
                breakType = new VmapBreakType(breakTypes.build());
            } else if (attrName.equals("breakId")) {
                breakId = attrValue;
            } else if (attrName.equals("repeatAfter")) {
                repeatAfter = VastTimeSpan.parseXmlTime(attrValue);
            }
        }

        // Only the last AdSource child is kept, whereas TrackingEvents blocks add up, so blocks
        // with three and two Tracking tags give five events.
        VmapAdSource adSource = null;
        while (!ParserUtils.closingTagReached(parser, "AdBreak")) {
            parser.nextTag();
            final String openTagName = parser.getName();

            if (openTagName.equals("AdSource")) {
                adSource = parseAdSource(parser);
            } else if (openTagName.equals("TrackingEvents")) {
                trackingEvents.addAll(parseTrackingEvents(parser));
            } else if (openTagName.equals("Extensions")) {
                // Extensions inside an ad break become no model objects; a warning is logged and
                // the loop goes on through the following tags.
                DLog.warnf("<Extensions>: Tag encountered but is currently not supported.");
            }
        }

        return new VmapAdBreak(timeOffset, breakType, breakId, repeatAfter, adSource, trackingEvents);
    }

    /**
     * allowMultipleAds and followRedirects default to false when the attribute is missing and
     * otherwise go through ParserUtils.parseBoolean.
     */
    private static VmapAdSource parseAdSource(@Nonnull final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        checkNotNull(parser, "parser");

        String id = null;
        boolean allowMultipleAds = false;
        boolean followRedirects = false;

        final int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; ++i) {
            final String attrName = parser.getAttributeName(i);
            final String attrValue = parser.getAttributeValue(i);

            if (attrName.equals("id")) {
                id = attrValue;
            } else if (attrName.equals("allowMultipleAds")) {
                allowMultipleAds = ParserUtils.parseBoolean(attrValue);
            } else if (attrName.equals("followRedirects")) {
                followRedirects = ParserUtils.parseBoolean(attrValue);
            }
        }

        // Counts VASTAdData, CustomAdData and AdTagURI tags together; any other tag name skips the
        // increment through the continue below, so unknown children never trip the check.
        int childTagCount = 0;
        VmapVastAdData vastAdData = null;
        VmapAdTagURI adTagUri = null;
        VmapCustomAdData customAdData = null;
        while (!ParserUtils.closingTagReached(parser, "AdSource")) {
            parser.nextTag();
            final String openTagName = parser.getName();

            if (openTagName.equals("VASTAdData")) {
                vastAdData = parseVastAdData(parser);
            } else if (openTagName.equals("CustomAdData")) {
                customAdData = parseCustomAdData(parser);
            } else if (openTagName.equals("AdTagURI")) {
                adTagUri = parseAdTagUri(parser);
            } else {
                // Only the known child tags are counted
                continue;
            }
            childTagCount++;
        }

        // The count must be exactly one. A VASTAdData plus an AdTagURI gives 2, and an empty
        // AdSource gives 0; both throw VmapException with the same ADSOURCE_MULTIPLE_CHILD_TAGS
        // code. On success two of the three content fields passed on are null.
        if (childTagCount != 1) {
            throw new VmapException(VmapError.ADSOURCE_MULTIPLE_CHILD_TAGS);
        }

        return new VmapAdSource(id, allowMultipleAds, followRedirects, vastAdData, adTagUri, customAdData);
    }

    /**
     * Delegates the VAST child to VastDocumentParser. With no VAST child the wrapper holds a null
     * document, and with several only the last one parsed is kept.
     */
    private static VmapVastAdData parseVastAdData(@Nonnull final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        checkNotNull(parser, "parser");

        VastDocument vastDocument = null;
        while (!ParserUtils.closingTagReached(parser, "VASTAdData")) {
            parser.nextTag();
            if (parser.getName().equals("VAST")) {
                vastDocument = VastDocumentParser.parse(parser);
            }
        }

        return new VmapVastAdData(vastDocument);
    }

    /**
     * Keeps templateType as the raw attribute string, unlike AdTagURI, which maps it to an enum,
     * and reads the element text through ParserUtils up to the CustomAdData closing tag.
     */
    private static VmapCustomAdData parseCustomAdData(@Nonnull final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        checkNotNull(parser, "parser");

        String templateType = null;
        final int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; ++i) {
            final String attrName = parser.getAttributeName(i);
            final String attrValue = parser.getAttributeValue(i);

            if (attrName.equals("templateType")) {
                templateType = attrValue;
            }
        }

        final String textNode = ParserUtils.getTextNode(parser, "CustomAdData");
        return new VmapCustomAdData(templateType, textNode);
    }

    /**
     * Maps templateType to VmapAdTagURITemplateType with ParserUtils.enumValueOf and reads the
     * element text as a URI; without the attribute, templateType stays null.
     */
    private static VmapAdTagURI parseAdTagUri(@Nonnull final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        checkNotNull(parser, "parser");

        VmapAdTagURITemplateType templateType = null;
        final int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; ++i) {
            final String attrName = parser.getAttributeName(i);
            final String attrValue = parser.getAttributeValue(i);

            if (attrName.equals("templateType")) {
                templateType = ParserUtils.enumValueOf(VmapAdTagURITemplateType.class, attrValue);
            }
        }

        final URI uri = ParserUtils.parseUri(parser, "AdTagURI");
        return new VmapAdTagURI(templateType, uri);
    }

    /**
     * Collects Tracking children in document order into an immutable list. An empty TrackingEvents
     * tag gives an empty list, which parseAdBreak copies into its own mutable list.
     */
    private static List<VmapTracking> parseTrackingEvents(@Nonnull final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        checkNotNull(parser, "parser");

        final ImmutableList.Builder<VmapTracking> trackingEvents = ImmutableList.builder();
        while (!ParserUtils.closingTagReached(parser, "TrackingEvents")) {
            parser.nextTag();
            if (parser.getName().equals("Tracking")) {
                trackingEvents.add(parseTracking(parser));
            }
        }

        return trackingEvents.build();
    }

    /**
     * Maps the event attribute to VmapTrackingEventType through ParserUtils.enumValueOf, leaving
     * it null when absent, and reads the tag text as the tracking URI.
     */
    private static VmapTracking parseTracking(@Nonnull final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        checkNotNull(parser, "parser");

        VmapTrackingEventType eventType = null;
        final int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; ++i) {
            final String attrName = parser.getAttributeName(i);
            final String attrValue = parser.getAttributeValue(i);

            if (attrName.equals("event")) {
                eventType = ParserUtils.enumValueOf(VmapTrackingEventType.class, attrValue);
            }
        }

        final URI uri = ParserUtils.parseUri(parser, "Tracking");
        return new VmapTracking(eventType, uri);
    }

    /**
     * Returns an empty list for an Extensions block with no Extension children, so an empty block
     * differs from a missing one, which parse leaves null.
     */
    private static List<VmapExtension> parseExtensions(@Nonnull final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        checkNotNull(parser, "parser");

        final ImmutableList.Builder<VmapExtension> extensions = ImmutableList.builder();
        while (!ParserUtils.closingTagReached(parser, "Extensions")) {
            parser.nextTag();
            if (parser.getName().equals("Extension")) {
                extensions.add(parseExtension(parser));
            }
        }

        return extensions.build();
    }

    /**
     * Keeps the type attribute verbatim together with the element text read by ParserUtils; other
     * attributes are ignored.
     */
    private static VmapExtension parseExtension(@Nonnull final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        checkNotNull(parser, "parser");

        String type = null;
        final int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; ++i) {
            final String attrName = parser.getAttributeName(i);
            final String attrValue = parser.getAttributeValue(i);

            if (attrName.equals("type")) {
                type = attrValue;
            }
        }

        final String textNode = ParserUtils.getTextNode(parser, "Extension");
        return new VmapExtension(type, textNode);
    }
}
