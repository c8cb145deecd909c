/*
 * Turns a VAST XML stream, read through an XmlPullParser, into an immutable VastDocument tree in a
 * single forward pass. parse reads the root's version attribute and then walks each Ad element,
 * building either a VastWrapper or a VastInline from the Ad's child tags. It descends through
 * nested loops, each of which runs until its own element's closing tag. Leaf elements such as ad
 * system, impressions, tracking events, video clicks, companions, resources and extensions go to
 * sibling parsers, while creatives, linear and non-linear content, media files and pricing are
 * read here, with addIcons shared by both Linear branches. No fields are kept: the parser cursor
 * is the only shared state, so each nested loop must stop at its own closing tag for the enclosing
 * loop to resume correctly, and structural rules are enforced by throwing VastException.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastAd;
import com.amazon.avod.ads.parser.vast.VastAdData;
import com.amazon.avod.ads.parser.vast.VastAdParameters;
import com.amazon.avod.ads.parser.vast.VastAdSystem;
import com.amazon.avod.ads.parser.vast.VastCreativeContent;
import com.amazon.avod.ads.parser.vast.VastDocument;
import com.amazon.avod.ads.parser.vast.VastException;
import com.amazon.avod.ads.parser.vast.VastExtension;
import com.amazon.avod.ads.parser.vast.VastIcon;
import com.amazon.avod.ads.parser.vast.VastImpression;
import com.amazon.avod.ads.parser.vast.VastInline;
import com.amazon.avod.ads.parser.vast.VastInlineCreative;
import com.amazon.avod.ads.parser.vast.VastInlineLinear;
import com.amazon.avod.ads.parser.vast.VastInlineNonLinear;
import com.amazon.avod.ads.parser.vast.VastInlineNonLinearAds;
import com.amazon.avod.ads.parser.vast.VastMediaFile;
import com.amazon.avod.ads.parser.vast.VastOffset;
import com.amazon.avod.ads.parser.vast.VastPricing;
import com.amazon.avod.ads.parser.vast.VastResource;
import com.amazon.avod.ads.parser.vast.VastTimeSpan;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.amazon.avod.ads.parser.vast.VastVideoClicks;
import com.amazon.avod.ads.parser.vast.VastWrapper;
import com.amazon.avod.ads.parser.vast.VastWrapperCreative;
import com.amazon.avod.ads.parser.vast.VastWrapperLinear;
import com.amazon.avod.ads.parser.vast.VastWrapperNonLinearAds;
import com.amazon.avod.util.DLog;
import com.android.tools.r8.GeneratedOutlineSupport;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.URI;
import java.util.Currency;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** A utility class for parsing {@link VastDocument}s from an xml parser */
public class VastDocumentParser {

    /**
     * Parse a {@link VastDocument} from the xml
     *
     * @param parser
     *            The {@link XmlPullParser} to use
     * @return The parsed document
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static VastDocument parse(final XmlPullParser parser) throws XmlPullParserException,
            IOException {
        // Fails fast with a NullPointerException naming "parser" before any read. The same check
        // recurs before several nested blocks, but the reference cannot change after this one
        // because it is a final parameter.
        Preconditions.checkNotNull(parser, "parser");

        // version stays null when the root has no version attribute, and any other root attributes
        // are ignored.
        String version = null;
        // Collects one VastAd per accepted Ad element, in document order, and becomes the
        // immutable list handed to VastDocument at the end.
        final ImmutableList.Builder<VastAd> adBuilder = new ImmutableList.Builder<>();

        // Reads the attributes of the element the parser stands on, so the caller must position it
        // on the VAST start tag. Per XmlPullParser the count is -1 when the parser is not on a
        // start tag, and the loop then runs zero times.
        final int numAttributes = parser.getAttributeCount();
        for (int i = 0; i < numAttributes; ++i) {
            final String name = parser.getAttributeName(i);
            final String value = parser.getAttributeValue(i);
            // Names are matched exactly and case-sensitively, so an attribute spelled Version
            // would not be taken.
            if (name.equals("version")) {
                version = value;
            }
        }

        // Outer loop that runs until ParserUtils.closingTagReached reports the end of VAST. Only
        // Ad elements are parsed; nothing else at this level is recorded.
        while (!ParserUtils.closingTagReached(parser, "VAST")) {
            // Only when the outline54 check for "Ad" succeeds is an Ad parsed. The whole branch
            // reads that Ad's attributes and children before the outer loop tests again.
            if (GeneratedOutlineSupport.outline54(parser, "Ad")) {
                String id = null;
                // sequence defaults to 0 when the attribute is absent, so a missing sequence and
                // an explicit sequence="0" produce the same VastAd.
                int sequence = 0;
                VastAdData adData = null;
                // dataCount counts the Wrapper and InLine children of this Ad. The check after the
                // Ad loop demands exactly one, and adData holds whichever was built last.
                int dataCount = 0;

                // Attributes are read here, before the loop below moves the parser off the Ad
                // start tag; after the first nextTag they would belong to a child element.
                final int numAdAttributes = parser.getAttributeCount();
                for (int i = 0; i < numAdAttributes; ++i) {
                    final String name = parser.getAttributeName(i);
                    final String value = parser.getAttributeValue(i);

                    if (name.equals("id")) {
                        id = value;
                    } else if (name.equals("sequence")) {
                        // The Ad sequence is converted to an int through ParserUtils.parseInt,
                        // unlike the wrapper creative sequence below, which stays a String.
                        sequence = ParserUtils.parseInt(value);
                    }
                }

                // Each pass advances one tag and dispatches on its name. Names that match neither
                // Wrapper nor InLine are passed over without effect.
                while (!ParserUtils.closingTagReached(parser, "Ad")) {
                    // nextTag skips whitespace and comments but, as specified by XmlPullParser,
                    // throws XmlPullParserException on non-whitespace text, so every element with
                    // text content must be consumed by the child parser that handles it.
                    parser.nextTag();
                    final String name = parser.getName();

                    // Wrapper branch. Its fields are gathered across the loop below and assembled
                    // into one VastWrapper once the closing Wrapper tag is reached.
                    if (name.equals("Wrapper")) {

                        VastAdSystem adSystem = null;
                        URI vastAdTagUri = null;
                        // Error and Impression may repeat; each occurrence is appended in document
                        // order, and an absent element leaves an empty list rather than null.
                        final ImmutableList.Builder<URI> errorUrlsBuilder = new ImmutableList.Builder<>();
                        final ImmutableList.Builder<VastImpression> impressionsBuilder = new ImmutableList.Builder<>();
                        // extensions stays an empty list unless an Extensions element appears.
                        List<VastExtension> extensions = ImmutableList.of();
                        // creatives is an empty list when the Wrapper has no Creatives element
                        // or an empty one. If Creatives repeats, the last one replaces the earlier
                        // ones. The same holds for extensions.
                        ImmutableList<VastWrapperCreative> creatives = ImmutableList.of();

                        // Reads Wrapper children until its closing tag. Unrecognised children are
                        // skipped tag by tag by the next nextTag call.
                        while (!ParserUtils.closingTagReached(parser, "Wrapper")) {
                            parser.nextTag();
                            final String children = parser.getName();

                            if (children.equals("AdSystem")) {
                                // A repeated AdSystem overwrites the earlier one, so only the last
                                // is kept; adSystem stays null when the element is missing.
                                adSystem = VastAdSystemParser.parse(parser);
                            } else if (children.equals("VASTAdTagURI")) {
                                // vastAdTagUri stays null when the element is absent, and a
                                // repeated VASTAdTagURI keeps only the last URI.
                                vastAdTagUri = ParserUtils.parseUri(parser, children);
                            } else if (children.equals("Error")) {
                                final URI uri = ParserUtils.parseUri(parser, children);
                                // Each Error element adds one URI, so two Error tags give a list
                                // of two in the order they appear.
                                errorUrlsBuilder.add(uri);
                            } else if (children.equals("Impression")) {
                                final VastImpression impression = VastImpressionParser.parse(parser);
                                impressionsBuilder.add(impression);
                            } else if (children.equals("Creatives")) {

                                // A fresh builder is made for each Creatives element, which is why
                                // a second Creatives replaces the first instead of extending it.
                                final ImmutableList.Builder<VastWrapperCreative> creativesBuilder =
                                        new ImmutableList.Builder<>();

                                while (!ParserUtils.closingTagReached(parser, "Creatives")) {
                                    // Each child accepted by the outline54 check for "Creative"
                                    // becomes exactly one VastWrapperCreative, appended after its
                                    // closing tag is reached.
                                    if (GeneratedOutlineSupport.outline54(parser, "Creative")) {
                                        String adId = null;
                                        String creativeId = null;
                                        // In the wrapper the creative sequence keeps the raw
                                        // attribute text with no numeric parsing, so any value is
                                        // accepted.
                                        String creativeSequence = null;
                                        final int numCreativeAttributes = parser.getAttributeCount();
                                        // Stays null when the Creative has no Linear, CompanionAds
                                        // or NonLinearAds child. The wrapper branch does not count
                                        // content elements, and a later content element replaces
                                        // an earlier one.
                                        VastCreativeContent creativeContent = null;

                                        for (int i = 0; i < numCreativeAttributes; ++i) {
                                            final String attributeName = parser.getAttributeName(i);
                                            final String attributeValue = parser.getAttributeValue(i);

                                            // Attribute names are case-sensitive: AdID is matched
                                            // in capitals, while id and sequence are matched in
                                            // lower case.
                                            if (attributeName.equals("AdID")) {
                                                adId = attributeValue;
                                            } else if (attributeName.equals("id")) {
                                                creativeId = attributeValue;
                                            } else if (attributeName.equals("sequence")) {
                                                creativeSequence = attributeValue;
                                            }
                                        }

                                        // Runs until the closing Creative tag so that every
                                        // content element inside is read before the creative is
                                        // built.
                                        while (!ParserUtils.closingTagReached(parser, "Creative")) {
                                            parser.nextTag();
                                            final String creativeChild = parser.getName();

                                            // A wrapper Linear reads no attributes, so there is no
                                            // skipOffset, and it collects only TrackingEvents,
                                            // VideoClicks and Icons; other children such as
                                            // MediaFiles are passed over.
                                            if (creativeChild.equals("Linear")) {
                                                // icons stays null without an Icons element. Each
                                                // Icons element builds a new list that replaces the
                                                // previous one, unlike the inline Linear, which
                                                // keeps one builder across all Icons elements.
                                                ImmutableList<VastIcon> icons = null;
                                                List<VastTracking> trackingEvents = null;
                                                VastVideoClicks videoClicks = null;

                                                Preconditions.checkNotNull(parser, "parser");
                                                while (!ParserUtils.closingTagReached(parser, "Linear")) {
                                                    parser.nextTag();
                                                    final String linearChild = parser.getName();

                                                    if (linearChild.equals("TrackingEvents")) {
                                                        trackingEvents = VastTrackingEventsParser.parse(parser);
                                                    } else if (linearChild.equals("VideoClicks")) {
                                                        videoClicks = VastVideoClicksParser.parse(parser);
                                                    } else if (linearChild.equals("Icons")) {
                                                        Preconditions.checkNotNull(parser, "parser");
                                                        final ImmutableList.Builder<VastIcon> iconsBuilder =
                                                                new ImmutableList.Builder<>();
                                                        addIcons(parser, iconsBuilder);
                                                        icons = iconsBuilder.build();
                                                    }
                                                }

                                                // Any of the three values may be null here,
                                                // depending on which children were present.
                                                creativeContent = new VastWrapperLinear(
                                                        icons, trackingEvents, videoClicks);
                                            } else if (creativeChild.equals("CompanionAds")) {
                                                // Delegates the whole CompanionAds element to
                                                // VastCompanionAdsParser, whose result becomes the
                                                // creative content directly.
                                                creativeContent = VastCompanionAdsParser.parse(parser);
                                            } else if (creativeChild.equals("NonLinearAds")) {
                                                // Holds the last TrackingEvents read inside
                                                // NonLinearAds and stays null when there is none.
                                                List<VastTracking> trackingEvents = null;

                                                Preconditions.checkNotNull(parser, "parser");
                                                while (!ParserUtils.closingTagReached(
                                                        parser, "NonLinearAds")) {
                                                    parser.nextTag();
                                                    final String nonLinearAdsChild = parser.getName();

                                                    if (nonLinearAdsChild.equals("TrackingEvents")) {
                                                        trackingEvents = VastTrackingEventsParser.parse(parser);
                                                    } else if (nonLinearAdsChild.equals("NonLinear")) {
                                                        // NonLinear children of a wrapper are only logged
                                                        // and never stored; the loop then keeps stepping
                                                        // with nextTag until the closing NonLinearAds tag.
                                                        DLog.warnf("<NonLinear>: Tag encountered but is currently not supported.");
                                                    }
                                                }

                                                // The second argument is null, so a wrapper's
                                                // NonLinearAds carries only tracking events and
                                                // never a list of non-linear items.
                                                creativeContent = new VastWrapperNonLinearAds(trackingEvents, null);
                                            }
                                        }

                                        // The constructor takes id, sequence and AdID in that
                                        // order, which differs from the order the attributes are
                                        // matched. creativeContent may be null here.
                                        creativesBuilder.add(new VastWrapperCreative(
                                                creativeId, creativeSequence, adId, creativeContent));
                                    }
                                }

                                // An empty Creatives element yields an empty list, which matches
                                // the result when no Creatives element is present at all.
                                creatives = creativesBuilder.build();
                            } else if (children.equals("Extensions")) {
                                // A repeated Extensions element replaces the list from the earlier
                                // one.
                                extensions = VastExtensionsParser.parse(parser);
                            }
                        }

                        // Build impression uris
                        final ImmutableList.Builder<URI> impressionUris = new ImmutableList.Builder<>();
                        // Builds the impression list and then keeps only each impression's mUri,
                        // so wrappers receive plain URIs. The inline branch passes whole
                        // VastImpression objects instead.
                        for (final VastImpression impression : impressionsBuilder.build()) {
                            impressionUris.add(impression.mUri);
                        }

                        // adSystem and vastAdTagUri are passed as null when their element was
                        // missing, because no presence check is made before construction.
                        adData = new VastWrapper(adSystem,
                                vastAdTagUri,
                                errorUrlsBuilder.build(),
                                impressionUris.build(),
                                creatives,
                                extensions);
                        // A second Wrapper, or an InLine beside this one, raises dataCount to 2
                        // and makes the check after the Ad loop throw.
                        dataCount++;
                    } else if (name.equals("InLine")) {
                        // InLine branch. Unlike the wrapper it records title, description,
                        // advertiser, pricing and survey URLs, and it validates the content of
                        // each creative.
                        VastAdSystem adSystem = null;
                        String adTitle = null;
                        String description = null;
                        String advertiser = null;
                        VastPricing vastPricing = null;
                        // Survey, Error and Impression may each repeat; each occurrence is
                        // appended in document order, and an absent element gives an empty list.
                        final ImmutableList.Builder<URI> surveyUrlsBuilder = new ImmutableList.Builder<>();
                        final ImmutableList.Builder<URI> errorUrlsBuilder = new ImmutableList.Builder<>();
                        final ImmutableList.Builder<VastImpression> impressionsBuilder = new ImmutableList.Builder<>();
                        List<VastExtension> extensions = ImmutableList.of();
                        // creatives stays null and extensions an empty list when their element is
                        // absent (the wrapper branch takes an empty creatives list), and a
                        // repeated element replaces the earlier one.
                        // adTitle, description and advertiser also keep only the last occurrence.
                        ImmutableList<VastInlineCreative> creatives = null;

                        Preconditions.checkNotNull(parser, "parser");
                        // Reads InLine children until its closing tag; names that match no branch
                        // are skipped by the next nextTag call.
                        while (!ParserUtils.closingTagReached(parser, "InLine")) {
                            parser.nextTag();
                            final String children = parser.getName();

                            if (children.equals("AdSystem")) {
                                adSystem = VastAdSystemParser.parse(parser);
                            } else if (children.equals("AdTitle")) {
                                // getTextNode reads the element's text, which the text-bearing
                                // branches need because nextTag would throw on that text.
                                adTitle = ParserUtils.getTextNode(parser, children);
                            } else if (children.equals("Description")) {
                                description = ParserUtils.getTextNode(parser, children);
                            } else if (children.equals("Advertiser")) {
                                advertiser = ParserUtils.getTextNode(parser, children);
                            } else if (children.equals("Pricing")) {
                                // Pricing is built from its attributes alone, model and currency.
                                // The element's text is consumed below but not stored.
                                VastPricing.VastPricingModel pricingModel = null;
                                Currency currency = null;
                                // Counted while the parser is still on the Pricing start tag,
                                // since the attributes are unreadable once the loop below
                                // advances.
                                final int numPricingAttributes = parser.getAttributeCount();

                                Preconditions.checkNotNull(parser, "parser");
                                for (int i = 0; i < numPricingAttributes; ++i) {
                                    final String attributeName = parser.getAttributeName(i);
                                    final String attributeValue = parser.getAttributeValue(i);

                                    if (attributeName.equals("model")) {
                                        // ParserUtils.enumValueOf maps the model text onto
                                        // VastPricing.VastPricingModel; pricingModel stays null
                                        // when the attribute is absent.
                                        pricingModel = ParserUtils.enumValueOf(VastPricing.VastPricingModel.class,
                                                attributeValue);
                                    } else if (attributeName.equals("currency")) {
                                        Preconditions.checkNotNull(attributeValue, "val");
                                        try {
                                            // Currency.getInstance accepts ISO 4217 codes such as
                                            // "USD" and throws IllegalArgumentException for any
                                            // other value, for example "DOLLARS".
                                            currency = Currency.getInstance(attributeValue);
                                        } catch (final IllegalArgumentException e) {
                                            // Rethrown as XmlPullParserException so that callers
                                            // deal with the exception type they already handle for
                                            // malformed markup. The message includes the rejected
                                            // value.
                                            throw new XmlPullParserException(
                                                    "Error while parsing Currency value: " + attributeValue);
                                        }
                                    }
                                }

                                // Consume pricing tag
                                while (!ParserUtils.closingTagReached(parser, "Pricing")) {
                                    // Uses next rather than nextTag because Pricing holds a text
                                    // value, which nextTag would reject with an
                                    // XmlPullParserException.
                                    parser.next();
                                }

                                // Either field may be null; a Pricing element with no attributes
                                // still yields a VastPricing with both values null.
                                vastPricing = new VastPricing(pricingModel, currency);
                            } else if (children.equals("Survey")) {
                                // Each Survey adds one URI taken from the element's text.
                                final URI uri = ParserUtils.parseUri(parser, children);
                                surveyUrlsBuilder.add(uri);
                            } else if (children.equals("Error")) {
                                final URI uri = ParserUtils.parseUri(parser, children);
                                errorUrlsBuilder.add(uri);
                            } else if (children.equals("Impression")) {
                                // Whole VastImpression objects are kept for inline ads, not just
                                // their URIs.
                                final VastImpression impression = VastImpressionParser.parse(parser);
                                impressionsBuilder.add(impression);
                            } else if (children.equals("Creatives")) {

                                // A fresh builder is made for each Creatives element, so a
                                // repeated Creatives replaces the earlier list.
                                final ImmutableList.Builder<VastInlineCreative> creativesBuilder =
                                        new ImmutableList.Builder<>();

                                Preconditions.checkNotNull(parser, "parser");
                                while (!ParserUtils.closingTagReached(parser, "Creatives")) {
                                    // Each child accepted by the outline54 check for "Creative"
                                    // yields one VastInlineCreative, but only after its content
                                    // count passes the check below.
                                    if (GeneratedOutlineSupport.outline54(parser, "Creative")) {
                                        String adId = null;
                                        String creativeId = null;
                                        // The inline creative sequence is parsed into an int and
                                        // defaults to 0, unlike the wrapper's String.
                                        int creativeSequence = 0;
                                        final int numCreativeAttributes = parser.getAttributeCount();
                                        VastCreativeContent creativeContent = null;
                                        // Number of content tags (Linear, CompanionAds, NonLinearAds) in the creative
                                        int contentCount = 0;

                                        // Reads the Creative start tag's attributes before the
                                        // content loop moves the parser off it.
                                        for (int i = 0; i < numCreativeAttributes; ++i) {
                                            final String attributeName = parser.getAttributeName(i);
                                            final String attributeValue = parser.getAttributeValue(i);

                                            if (attributeName.equals("AdID")) {
                                                adId = attributeValue;
                                            } else if (attributeName.equals("id")) {
                                                creativeId = attributeValue;
                                            } else if (attributeName.equals("sequence")) {
                                                creativeSequence = ParserUtils.parseInt(attributeValue);
                                            }
                                        }

                                        // Reads content children until the closing Creative tag,
                                        // so every content element is counted before the check
                                        // runs.
                                        while (!ParserUtils.closingTagReached(parser, "Creative")) {
                                            parser.nextTag();
                                            final String creativeChild = parser.getName();

                                            if (creativeChild.equals("Linear")) {
                                                // One builder serves the whole Linear, so several
                                                // Icons elements add to a single list, and no Icons
                                                // element yields an empty list rather than null.
                                                ImmutableList.Builder<VastIcon> iconsBuilder =
                                                        new ImmutableList.Builder<>();
                                                // Every value below stays null when its element or
                                                // attribute is absent.
                                                VastOffset skipOffset = null;
                                                VastTimeSpan duration = null;
                                                VastAdParameters adParametersContents = null;
                                                List<VastTracking> trackingEvents = null;
                                                ImmutableList<VastMediaFile> mediaFiles = null;
                                                VastVideoClicks videoClicks = null;

                                                Preconditions.checkNotNull(parser, "parser");
                                                ImmutableList.Builder<VastMediaFile> mediaFileBuilder;
                                                // Attributes must be read while the parser is still
                                                // on the Linear start tag; after the first nextTag
                                                // they would belong to a child.
                                                final int numLinearAttributes = parser.getAttributeCount();
                                                for (int i = 0; i < numLinearAttributes; ++i) {
                                                    final String attributeName = parser.getAttributeName(i);
                                                    final String attributeValue = parser.getAttributeValue(i);

                                                    if (attributeName.equals("skipOffset")) {
                                                        // VastOffset.parseXmlString turns the skipOffset
                                                        // attribute into an offset; without the attribute
                                                        // the Linear is built with a null offset.
                                                        skipOffset = VastOffset.parseXmlString(attributeValue);
                                                    }
                                                }
                                                // Reads Linear children until the closing Linear
                                                // tag. Repeated AdParameters, Duration,
                                                // TrackingEvents or VideoClicks keep only the last
                                                // occurrence.
                                                while (!ParserUtils.closingTagReached(parser, "Linear")) {
                                                    parser.nextTag();
                                                    final String linearChild = parser.getName();
                                                    if (linearChild.equals("AdParameters")) {
                                                        // VastAdParametersParser consumes the whole
                                                        // AdParameters element, including its text.
                                                        adParametersContents = VastAdParametersParser.parse(parser);
                                                    } else if (linearChild.equals("Duration")) {
                                                        Preconditions.checkNotNull(parser, "parser");
                                                        final String val =
                                                                ParserUtils.getTextNode(parser, linearChild);
                                                        // A Duration without text gives a null value and a
                                                        // null duration, with no parse call. Otherwise
                                                        // VastTimeSpan.parseXmlTime converts the text into a
                                                        // span.
                                                        duration = (val == null) ? null : VastTimeSpan.parseXmlTime(val);
                                                    } else if (linearChild.equals("MediaFiles")) {
                                                        Preconditions.checkNotNull(parser, "parser");
                                                        // A fresh builder per MediaFiles element, so a
                                                        // repeated MediaFiles replaces the earlier list;
                                                        // mediaFiles stays null when the element is absent.
                                                        mediaFileBuilder = new ImmutableList.Builder<>();

                                                        while (!ParserUtils.closingTagReached(parser,
                                                                "MediaFiles")) {
                                                            // Each child accepted by the outline54 check for
                                                            // "MediaFile" yields one VastMediaFile, appended in
                                                            // document order.
                                                            if (GeneratedOutlineSupport.outline54(parser,
                                                                    "MediaFile")) {
                                                                Preconditions.checkNotNull(parser, "parser");
                                                                String mediaFileId = null;
                                                                VastMediaFile.DeliveryType delivery = null;
                                                                String type = null;
                                                                // The numeric attributes default to 0 when missing,
                                                                // so a value of 0 cannot be told from an absent one.
                                                                int bitRate = 0;
                                                                int minBitRate = 0;
                                                                int maxBitRate = 0;
                                                                int width = 0;
                                                                int height = 0;
                                                                // Boxed Booleans, left null when the attribute is
                                                                // missing, so that absence stays distinct from
                                                                // false.
                                                                Boolean scalable = null;
                                                                Boolean maintainAspectRatio = null;
                                                                String codec = null;
                                                                String apiFramework = null;
                                                                final int numMediaFileAttributes = parser.getAttributeCount();

                                                                for (int i = 0; i < numMediaFileAttributes; ++i) {
                                                                    final String attributeName = parser.getAttributeName(i);
                                                                    final String attributeValue = parser.getAttributeValue(i);

                                                                    if (attributeName.equals("id")) {
                                                                        mediaFileId = attributeValue;
                                                                    } else if (attributeName.equals("delivery")) {
                                                                        // ParserUtils.enumValueOf maps the delivery text
                                                                        // onto VastMediaFile.DeliveryType; delivery stays
                                                                        // null when the attribute is absent.
                                                                        delivery = ParserUtils.enumValueOf(
                                                                                VastMediaFile.DeliveryType.class,
                                                                                attributeValue);
                                                                    } else if (attributeName.equals("type")) {
                                                                        type = attributeValue;
                                                                    } else if (attributeName.equals("bitrate")) {
                                                                        // bitrate, minBitrate and maxBitrate are stored
                                                                        // independently; nothing here checks that the
                                                                        // minimum does not exceed the maximum.
                                                                        bitRate = ParserUtils.parseInt(attributeValue);
                                                                    } else if (attributeName.equals("minBitrate")) {
                                                                        minBitRate = ParserUtils.parseInt(attributeValue);
                                                                    } else if (attributeName.equals("maxBitrate")) {
                                                                        maxBitRate = ParserUtils.parseInt(attributeValue);
                                                                    } else if (attributeName.equals("width")) {
                                                                        width = ParserUtils.parseInt(attributeValue);
                                                                    } else if (attributeName.equals("height")) {
                                                                        height = ParserUtils.parseInt(attributeValue);
                                                                    } else if (attributeName.equals("scalable")) {
                                                                        scalable = ParserUtils.parseBoolean(attributeValue);
                                                                    } else if (attributeName.equals("maintainAspectRatio")) {
                                                                        maintainAspectRatio = ParserUtils.parseBoolean(attributeValue);
                                                                    } else if (attributeName.equals("codec")) {
                                                                        codec = attributeValue;
                                                                    } else if (attributeName.equals("apiFramework")) {
                                                                        apiFramework = attributeValue;
                                                                    }
                                                                }

                                                                // The MediaFile's text content is the media URI. It
                                                                // is read after the attribute loop because the
                                                                // attributes belong to the start tag.
                                                                final URI content =
                                                                        ParserUtils.parseUri(parser, "MediaFile");

                                                                // The constructor takes apiFramework before codec,
                                                                // which is the reverse of their attribute order
                                                                // above, so keep that order when editing the
                                                                // arguments.
                                                                mediaFileBuilder.add(new VastMediaFile(mediaFileId, delivery, type,
                                                                        bitRate, minBitRate, maxBitRate, width, height,
                                                                        scalable, maintainAspectRatio, apiFramework,
                                                                        codec, content));
                                                            }
                                                        }
                                                        // An empty MediaFiles element gives an empty list,
                                                        // distinct from the null left when the element is
                                                        // absent.
                                                        mediaFiles = mediaFileBuilder.build();
                                                    } else if (linearChild.equals("TrackingEvents")) {
                                                        trackingEvents = VastTrackingEventsParser.parse(parser);
                                                    } else if (linearChild.equals("VideoClicks")) {
                                                        videoClicks = VastVideoClicksParser.parse(parser);
                                                    } else if (linearChild.equals("Icons")) {
                                                        // Appends to the shared iconsBuilder, so icons from
                                                        // every Icons element in this Linear end up in one
                                                        // list.
                                                        addIcons(parser, iconsBuilder);
                                                    }
                                                }

                                                // The icon list is always non-null here, while
                                                // mediaFiles, trackingEvents, videoClicks,
                                                // skipOffset, duration and adParametersContents may
                                                // each be null.
                                                creativeContent = new VastInlineLinear(
                                                        iconsBuilder.build(),
                                                        trackingEvents,
                                                        videoClicks,
                                                        skipOffset,
                                                        duration,
                                                        adParametersContents,
                                                        mediaFiles);
                                                // Counts this Linear as one content element toward
                                                // the exactly-one rule checked after the Creative
                                                // loop.
                                                contentCount++;
                                            } else if (creativeChild.equals("CompanionAds")) {
                                                creativeContent = VastCompanionAdsParser.parse(parser);
                                                // CompanionAds counts as a content element in the
                                                // same way as Linear, so a Creative holding both
                                                // reaches a count of 2.
                                                contentCount++;
                                            } else if (creativeChild.equals("NonLinearAds")) {
                                                // Collects every NonLinear child in document order;
                                                // the list is empty when none appear.
                                                final ImmutableList.Builder<VastInlineNonLinear> nonLinearAdsBuilder =
                                                        new ImmutableList.Builder<>();
                                                List<VastTracking> trackingEvents = null;
                                                // Counts TrackingEvents found directly under
                                                // NonLinearAds. trackingEvents itself keeps only the
                                                // last occurrence.
                                                int trackingEventTagCount = 0;

                                                Preconditions.checkNotNull(parser, "parser");
                                                // Reads NonLinearAds children until its closing tag.
                                                // Each NonLinear is read to its own closing tag
                                                // first, so the elements inside it are not seen at
                                                // this level.
                                                while (!ParserUtils.closingTagReached(parser,
                                                        "NonLinearAds")) {
                                                    parser.nextTag();
                                                    final String nonLinearAdsChild = parser.getName();

                                                    if (nonLinearAdsChild.equals("TrackingEvents")) {
                                                        trackingEvents = VastTrackingEventsParser.parse(parser);
                                                        trackingEventTagCount++;
                                                    } else if (nonLinearAdsChild.equals("NonLinear")) {
                                                        // NonLinearClickTracking may repeat, and every URI
                                                        // is kept in order.
                                                        final ImmutableList.Builder<URI> nonLinearClickUriBuilder =
                                                                new ImmutableList.Builder<>();
                                                        String nonLinearId = null;
                                                        // Size attributes default to 0 when absent;
                                                        // scalable, maintainAspectRatio,
                                                        // minSuggestedDuration and apiFramework stay null.
                                                        int width = 0;
                                                        int height = 0;
                                                        int expandedWidth = 0;
                                                        int expandedHeight = 0;
                                                        Boolean scalable = null;
                                                        Boolean maintainAspectRatio = null;
                                                        VastTimeSpan minSuggestedDuration = null;
                                                        String apiFramework = null;
                                                        URI clickThrough = null;
                                                        VastResource nonLinearAd = null;
                                                        List<VastTracking> nonLinearTrackingEvents = null;
                                                        VastAdParameters adParameters = null;
                                                        // Counted while the parser stands on the NonLinear
                                                        // start tag, before the child loop advances it.
                                                        final int numNonLinearAttributes = parser.getAttributeCount();

                                                        for (int i = 0; i < numNonLinearAttributes; ++i) {
                                                            final String attributeName = parser.getAttributeName(i);
                                                            final String attributeValue = parser.getAttributeValue(i);

                                                            if (attributeName.equals("id")) {
                                                                nonLinearId = attributeValue;
                                                            } else if (attributeName.equals("width")) {
                                                                width = ParserUtils.parseInt(attributeValue);
                                                            } else if (attributeName.equals("height")) {
                                                                height = ParserUtils.parseInt(attributeValue);
                                                            } else if (attributeName.equals("expandedWidth")) {
                                                                expandedWidth = ParserUtils.parseInt(attributeValue);
                                                            } else if (attributeName.equals("expandedHeight")) {
                                                                expandedHeight = ParserUtils.parseInt(attributeValue);
                                                            } else if (attributeName.equals("scalable")) {
                                                                scalable = ParserUtils.parseBoolean(attributeValue);
                                                            } else if (attributeName.equals("maintainAspectRatio")) {
                                                                maintainAspectRatio = ParserUtils.parseBoolean(attributeValue);
                                                            } else if (attributeName.equals("minSuggestedDuration")) {
                                                                // VastTimeSpan.parseXmlTime converts the attribute
                                                                // text; unlike Duration above there is no null check
                                                                // before the call.
                                                                minSuggestedDuration = VastTimeSpan.parseXmlTime(attributeValue);
                                                            } else if (attributeName.equals("apiFramework")) {
                                                                apiFramework = attributeValue;
                                                            }
                                                        }

                                                        // Must run to the closing NonLinear tag so that
                                                        // TrackingEvents inside it go to
                                                        // nonLinearTrackingEvents and are not counted by the
                                                        // enclosing loop.
                                                        while (!ParserUtils.closingTagReached(parser, "NonLinear")) {
                                                            parser.nextTag();
                                                            final String nonLinearChild = parser.getName();

                                                            if (nonLinearChild.equals("StaticResource")) {
                                                                // StaticResource, IFrameResource and HTMLResource
                                                                // share one slot, so when several appear the last
                                                                // one read wins; without any of them the resource is
                                                                // null.
                                                                nonLinearAd = VastResourceStaticParser.parse(parser);
                                                            } else if (nonLinearChild.equals("IFrameResource")) {
                                                                nonLinearAd = VastResourceIFrameParser.parse(parser);
                                                            } else if (nonLinearChild.equals("HTMLResource")) {
                                                                nonLinearAd = VastResourceHTMLParser.parse(parser);
                                                            } else if (nonLinearChild.equals("AdParameters")) {
                                                                // A repeated AdParameters inside a NonLinear keeps
                                                                // only the last one.
                                                                adParameters = VastAdParametersParser.parse(parser);
                                                            } else if (nonLinearChild.equals("NonLinearClickThrough")) {
                                                                // NonLinearClickThrough holds a single URI, so a
                                                                // repeated element keeps only the last.
                                                                clickThrough = ParserUtils.parseUri(parser, nonLinearChild);
                                                            } else if (nonLinearChild.equals("NonLinearClickTracking")) {
                                                                final URI uri = ParserUtils.parseUri(parser, nonLinearChild);
                                                                nonLinearClickUriBuilder.add(uri);
                                                            } else if (nonLinearChild.equals("TrackingEvents")) {
                                                                // Tracking events of this NonLinear are kept apart
                                                                // from the NonLinearAds-level trackingEvents.
                                                                nonLinearTrackingEvents = VastTrackingEventsParser.parse(parser);
                                                            }
                                                        }

                                                        // Every NonLinear element is added, even one with no
                                                        // resource or attributes, using the defaults set
                                                        // above.
                                                        nonLinearAdsBuilder.add(new VastInlineNonLinear(nonLinearId,
                                                                width,
                                                                height,
                                                                expandedWidth,
                                                                expandedHeight,
                                                                scalable,
                                                                maintainAspectRatio,
                                                                minSuggestedDuration,
                                                                apiFramework,
                                                                nonLinearClickUriBuilder.build(),
                                                                nonLinearTrackingEvents,
                                                                nonLinearAd,
                                                                clickThrough,
                                                                adParameters));
                                                    }
                                                }

                                                // At most one TrackingEvents element may sit
                                                // directly under NonLinearAds. TrackingEvents nested
                                                // inside a NonLinear are parsed by the inner loop
                                                // into nonLinearTrackingEvents and are not counted
                                                // here. The check runs only after the whole
                                                // NonLinearAds element has been read, so all
                                                // NonLinear children are parsed before it can throw.
                                                if (trackingEventTagCount > 1) {
                                                    throw new VastException(VastError.NONLINEAR_ADS_EXCESS_TRACKING_EVENTS);
                                                }

                                                // trackingEvents may be null, and the non-linear
                                                // list may be empty, when a NonLinearAds element has
                                                // no such children.
                                                creativeContent = new VastInlineNonLinearAds(
                                                        trackingEvents,
                                                        nonLinearAdsBuilder.build());
                                                // Counts NonLinearAds as one content element toward
                                                // the exactly-one rule.
                                                contentCount++;
                                            }
                                        }

                                        // Exactly one content element is required. For example,
                                        // Linear plus CompanionAds gives 2 and a Creative with
                                        // none gives 0, and the same CREATIVE_EXCESS_CHILD_TAGS
                                        // error is thrown for both.
                                        if (contentCount != 1) {
                                            throw new VastException(VastError.CREATIVE_EXCESS_CHILD_TAGS);
                                        }

                                        // The constructor order is id, sequence, AdID;
                                        // creativeContent is non-null here because the count check
                                        // has passed.
                                        creativesBuilder.add(new VastInlineCreative(
                                                creativeId, creativeSequence, adId, creativeContent));
                                    }
                                }

                                // An empty Creatives element yields an empty list, distinct from
                                // the null left when no Creatives element appears.
                                creatives = creativesBuilder.build();
                            } else if (children.equals("Extensions")) {
                                // A repeated Extensions element replaces the earlier list.
                                extensions = VastExtensionsParser.parse(parser);
                            }
                        }

                        // The arguments are not in the order the elements were read: impressions
                        // come third, and the survey and error lists come near the end.
                        adData = new VastInline(adSystem,
                                adTitle,
                                impressionsBuilder.build(),
                                creatives,
                                description,
                                advertiser,
                                vastPricing,
                                surveyUrlsBuilder.build(),
                                errorUrlsBuilder.build(),
                                extensions);
                        // Combined with any Wrapper counted in the same Ad, this decides whether
                        // the single-child check below passes.
                        dataCount++;
                    }
                }

                // Zero children and several children both fail here. An Ad holding neither Wrapper
                // nor InLine gives dataCount 0, and one holding both gives 2; each throws
                // AD_MULTIPLE_CHILD_TAGS.
                if (dataCount != 1) {
                    throw new VastException(VastError.AD_MULTIPLE_CHILD_TAGS);
                }

                // id may be null and sequence 0 when those attributes are absent, and adData is
                // non-null once the check above has passed.
                adBuilder.add(new VastAd(id, sequence, adData));
            }
        }

        // version may be null, and the ad list is immutable and empty when no Ad element was
        // accepted.
        return new VastDocument(version, adBuilder.build());
    }

    /** Adds each Icon of the Icons element the parser stands on, up to its closing tag. */
    private static void addIcons(final XmlPullParser parser, final ImmutableList.Builder<VastIcon> icons)
            throws XmlPullParserException, IOException {
        // Runs until the closing Icons tag so that the caller's loop resumes after the whole Icons
        // element. The caller's builder is only appended to, never reset.
        while (!ParserUtils.closingTagReached(parser, "Icons")) {
            // Children that fail the outline54 check for "Icon" add nothing to the list.
            if (GeneratedOutlineSupport.outline54(parser, "Icon")) {
                // VastIconParser reads one Icon, and each result is appended in document order.
                icons.add(VastIconParser.parse(parser));
            }
        }
    }
}
