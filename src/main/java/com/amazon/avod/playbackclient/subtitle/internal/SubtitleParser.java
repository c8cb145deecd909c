/*
 * Reads TTML or DFXP subtitle XML with a namespace-aware pull parser and turns each timed
 * paragraph into a SubtitleTextElement, collecting style and region definitions along the way into
 * maps keyed by id. The two helper entry points choose a V1 or V2 set of text, style and region
 * parsers, by the subtitle's format or by a config flag, and hand them to parse. parse walks the
 * events once: start tags collect attributes, text events fill a shared buffer and ruby
 * annotations, and the end tags of style, region and paragraph turn the collected attributes into
 * elements and reset the buffers. A paragraph can only find a style or region by id if that
 * definition ended before the paragraph did. The finished paragraphs are sorted by begin time,
 * then end time, and wrapped in a SubtitleCollection together with the defaults read from the root
 * and body tags.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import android.view.Gravity;

import com.amazon.avod.core.Subtitle;
import com.amazon.avod.core.subtitle.SubtitleAnnotationTextPosition;
import com.amazon.avod.core.subtitle.SubtitleDisplayAlignment;
import com.amazon.avod.core.subtitle.SubtitleFormat;
import com.amazon.avod.core.subtitle.SubtitleRegionWritingMode;
import com.amazon.avod.core.subtitle.SubtitleRubyPosition;
import com.amazon.avod.core.subtitle.SubtitleShowBackgroundStatus;
import com.amazon.avod.core.subtitle.SubtitleTextAlignmentType;
import com.amazon.avod.core.subtitle.SubtitleTextCombineType;
import com.amazon.avod.core.subtitle.SubtitleTextStylingType;
import com.amazon.avod.playbackclient.subtitle.internal.attributes.Dimension;
import com.amazon.avod.playbackclient.subtitle.internal.attributes.Overflow;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.playback.DurationUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * An instance holds only final values copied at construction, and all per-document state lives in
 * locals of parse, so one instance can parse several documents one after another.
 */
public class SubtitleParser {

    /**
     * Turns the attributes collected for a style into a SubtitleStyleElement; in this class parse
     * is only called on a map for which hasValidAttributes has just returned true, both for a
     * style's own end tag and for the merged styles of a paragraph.
     */
    public interface StyleElementParser {
        /**
         * @param styleAttributeMap A map of String attributes and values for a parsing a style element.
         * @return Whether the given attribute map has valid attributes.
         */
        boolean hasValidAttributes(Map<SubtitleAttribute, String> styleAttributeMap);

        /**
         * @param styleAttributesMap A map of String attributes and values for a parsing a style element.
         * @return A Subtitle Style Element parsed from the given attribute map.
         */
        SubtitleStyleElement parse(Map<SubtitleAttribute, String> styleAttributesMap);
    }

    /**
     * Same contract for regions: parse runs at a region's end tag only after hasValidAttributes
     * approves the attribute map, and the element is then stored under its getId() so later
     * paragraphs can look it up.
     */
    public interface RegionElementParser {
        /**
         * @param regionAttributeMap A map of String attributes and values for a parsing a region element.
         * @return Whether the given attribute map has valid attributes.
         */
        boolean hasValidAttributes(Map<SubtitleAttribute, String> regionAttributeMap);

        /**
         * @param regionAttributesMap A map of String attributes and values for a parsing a region element.
         * @return A Subtitle Region Element parsed from the given attribute map.
         */
        SubtitleRegionElement parse(Map<SubtitleAttribute, String> regionAttributesMap);
    }

    /**
     * Shared singleton config; it is passed into the V2 style and region parsers and read again on
     * each parseXmlStream call to pick the parser version.
     */
    public final SubtitleConfig mSubtitleConfig;

    /**
     * Read once at construction, so a later config change does not reach this instance; when true,
     * line separators are stripped from text events, while br tags still add one.
     */
    public final boolean mShouldTrimNewLineOverflow;

    /**
     * Read once at construction; when true, whitespace-only text events are kept and each
     * paragraph start empties the text buffer, so whitespace between paragraphs does not leak into
     * the next paragraph's text.
     */
    public final boolean mShouldHonorWhitespacesBetweenTags;
    /**
     * Constructor to create a subtitle parser instance.
     */
    public SubtitleParser() {
        mSubtitleConfig = SubtitleConfig.SingletonHolder.sInstance;
        mShouldTrimNewLineOverflow = mSubtitleConfig.mShouldTrimNewLineOverflow.getValue();
        mShouldHonorWhitespacesBetweenTags = mSubtitleConfig.mShouldHonorWhitespacesBetweenTags.getValue();
    }

    /**
     * Parse an XML subtitle file to a list of subtitle elements.
     *
     * @param inputStream The input stream to be parsed. For example, this could be an input stream from a URL containing an XML file.
     * @param isForcedNarrative Whether or not the input stream should be treated as forced narrative.
     * @param subtractValue Offset added to each subtitle start and end time.
     * @param delayToNearestSyncSample Difference between the beginning of the first subtitle and the beginning of the first sync sample.
     * @return A SubtitleCollection containing a parsed list of Subtitle Elements based on the given input stream
     * @throws XmlPullParserException
     * @throws NoSuchFieldException
     * @throws IOException
     */
    public final SubtitleCollection parse(
            final InputStream inputStream,
            final boolean isForcedNarrative,
            final long subtractValue,
            final long delayToNearestSyncSample,
            final TextElementParser textElementParser,
            final StyleElementParser styleElementParser,
            final RegionElementParser regionElementParser)
            throws XmlPullParserException, NoSuchFieldException, IOException {
        // Tables that live for the whole document: finished paragraphs, parsed styles and their
        // raw attributes by id, and parsed regions by id.
        final List <SubtitleTextElement> subtitleElements = new ArrayList<>();
        final Map <String, SubtitleStyleElement> subtitleStyleElementMap = new HashMap<>();
        // Raw attributes are kept next to the parsed styles so a paragraph can merge the
        // attributes of every style it and its spans name, and then parse that union as one style.
        final Map <String, Map<SubtitleAttribute, String>> styleIdToAttributesMap = new HashMap<>();
        final Map <String, SubtitleRegionElement> regionElementMap = new HashMap<>();

        final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespaces enabled getName returns the local name, so prefixed tags still match
        // SubtitleTag.
        factory.setNamespaceAware(true);
        final XmlPullParser xmlPullParser = factory.newPullParser();
        // The encoding is given here as UTF-8 rather than left for the parser to detect from the
        // stream.
        xmlPullParser.setInput(inputStream, StandardCharsets.UTF_8.name());

        // Holds the text of the current paragraph; span and ruby indices below are offsets into
        // it, so it is only emptied at a paragraph's start or end.
        final StringBuilder subtitleTextBuilder = new StringBuilder(64); // Instantiate a new string builder with a capacity of 64.
        final Map <SubtitleAttribute, String> attrMap = Maps.newEnumMap(SubtitleAttribute.class);
        final Map <SubtitleAttribute, String> styleAttrMap = Maps.newEnumMap(SubtitleAttribute.class);
        // One entry per open span, true when that span had a style, so its end tag knows whether
        // to close a text style; unstyled spans push false and never touch subtitleTextStyleStack.
        final Stack <Boolean> spanStyledStack = new Stack<>();
        boolean isInRegion = false;
        // Styled spans still open; on their end tag they move into subtitleTextStyleList with
        // their end index filled in.
        final Stack <SubtitleTextStyle> subtitleTextStyleStack = new Stack<>();
        // Style ids named by the current paragraph and its spans, in document order, so later ids
        // override earlier ones when the paragraph's styles are merged.
        final List<String> subtitleStyleIdList = new ArrayList<>();
        final List <SubtitleTextStyle> subtitleTextStyleList = new ArrayList<>();
        final List <SubtitleAnnotationElement> subtitleAnnotationList = new ArrayList<>();

        String defaultSubtitleRegionId = null;
        String defaultSubtitleStyleId = null;
        String fontSize = null;
        String lineHeight = null;
        // Stays -1 when no sync sample delay is given, which keeps the document's own times;
        // otherwise it becomes each paragraph's begin time relative to the first valid paragraph,
        // plus the delay.
        long subtitleTimeOffset = delayToNearestSyncSample;
        // -1 marks that no begin time has been seen yet
        long firstBeginTime = -1L;
        // Inclusive character range of the latest ruby base text in the buffer; a ruby text event
        // attaches to it, and both stay -1 until a base has been seen.
        int annotationStartIndex = -1;
        int annotationEndIndex = -1;
        // Stays UNRECOGNIZED unless the body end tag finds a show-background value that matches a
        // status.
        SubtitleShowBackgroundStatus showBackgroundStatus = SubtitleShowBackgroundStatus.UNRECOGNIZED;
        Map<SubtitleAttribute, String> bodyAttributes = ImmutableMap.of();

        // Each pass handles one event; next() advances the parser, and skipUnrecognizedTag may
        // advance it further within a single pass.
        for (int eventType = xmlPullParser.getEventType();
                eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
            if (eventType == XmlPullParser.START_DOCUMENT) {
                DLog.logf("START DOCUMENT");
            } else if (eventType == XmlPullParser.START_TAG) {
                // Tag names go through SubtitleTag.findMatch; an UNRECOGNIZED result makes the
                // whole subtree of that tag be skipped.
                switch (SubtitleTag.findMatch(xmlPullParser.getName())) {
                    case TT:
                        final Map<SubtitleAttribute, String> rootTagAttributes = getAttributes(xmlPullParser);
                        // Root defaults are only passed through to the collection; paragraphs here
                        // do not fall back to them when they name no style or region.
                        defaultSubtitleStyleId = rootTagAttributes.get(SubtitleAttribute.STYLE);
                        defaultSubtitleRegionId = rootTagAttributes.get(SubtitleAttribute.REGION);
                        break;
                    case BR:
                        // Appended directly to the buffer, so a line break survives even when line
                        // separators are trimmed from text events.
                        subtitleTextBuilder.append(LINE_SEPARATOR);
                        break;
                    case REGION:
                        // Attributes of several open tags build up in the one attrMap. A nested
                        // tag overwrites its parent's keys, and the map is cleared only at the end
                        // of a region or paragraph. Style tags outside a region use their own map.
                        attrMap.putAll(getAttributes(xmlPullParser));
                        // From here until the region ends, style tags merge into attrMap instead
                        // of styleAttrMap.
                        isInRegion = true;
                        break;
                    case BODY:
                        // Kept for the end tag too: the parser has no attributes on an end tag.
                        bodyAttributes = getAttributes(xmlPullParser);
                        attrMap.putAll(bodyAttributes);
                        break;
                    case SPAN:
                        final Map<SubtitleAttribute, String> spanAttributes = getAttributes(xmlPullParser);
                        // Only styled spans open a text style; its start is the buffer length at
                        // the tag, so after the text "Hello " a span starts at index 6.
                        if (spanAttributes.containsKey(SubtitleAttribute.STYLE)) {
                            final SubtitleTextStyle subtitleTextStyle = new SubtitleTextStyle();
                            final String spanStyleId = spanAttributes.get(SubtitleAttribute.STYLE);
                            subtitleTextStyle.mStyleId = Preconditions.checkNotNull(spanStyleId, "annotationText");
                            subtitleTextStyle.setStart(subtitleTextBuilder.length());
                            // The style must already be parsed, so a style defined after the span
                            // leaves the text-combine flag false and the ruby checks below treat
                            // the span's text as plain.
                            final SubtitleStyleElement spanStyleElement = subtitleStyleElementMap.get(spanStyleId);
                            if (spanStyleElement != null) {
                                subtitleTextStyle.mHasTextCombineTag =
                                        spanStyleElement.getTextCombine() == SubtitleTextCombineType.ALL;
                            }
                            subtitleTextStyleStack.push(subtitleTextStyle);
                            subtitleStyleIdList.add(spanStyleId);
                        }
                        // Pushed for every span, styled or not, to keep this stack in step with
                        // the nesting of span tags.
                        spanStyledStack.push(spanAttributes.containsKey(SubtitleAttribute.STYLE));
                        // Span attributes such as begin, end or region are merged into attrMap and
                        // so take part in the paragraph's timing and region lookup at its end tag.
                        attrMap.putAll(spanAttributes);
                        break;
                    case STYLE:
                        (isInRegion ? attrMap : styleAttrMap).putAll(getAttributes(xmlPullParser));
                        break;
                    case DIV:
                        // The language of a text span is read but not applied.
                        final Map<SubtitleAttribute, String> textSpanAttributes = getAttributes(xmlPullParser);
                        if (textSpanAttributes.containsKey(SubtitleAttribute.LANGUAGE)) {
                            final String textSpanLanguage = textSpanAttributes.get(SubtitleAttribute.LANGUAGE);
                        }
                        break;
                    case P:
                        final Map<SubtitleAttribute, String> paragraphAttributes = getAttributes(xmlPullParser);
                        // Starting each paragraph from an empty buffer drops any whitespace text
                        // kept since the previous paragraph ended.
                        if (mShouldHonorWhitespacesBetweenTags) {
                            subtitleTextBuilder.setLength(0);
                        }
                        // The paragraph's own style goes first in the list, so styles named by its
                        // spans override it when the attributes are merged.
                        if (paragraphAttributes.containsKey(SubtitleAttribute.STYLE)) {
                            subtitleStyleIdList.add(paragraphAttributes.get(SubtitleAttribute.STYLE));
                        }
                        attrMap.putAll(paragraphAttributes);
                        break;
                    case UNRECOGNIZED:
                        // Consumes the unknown element and everything inside it, leaving the
                        // parser on its end tag; the loop's next() then moves past it, so no text
                        // or tags inside reach the cases above.
                        DLog.warnf("UNSUPPORTED START TAG: <%s>", xmlPullParser.getName());
                        skipUnrecognizedTag(xmlPullParser);
                    default:
                }
            } else if (eventType == XmlPullParser.TEXT) {
                // Whitespace-only text is ignored unless the config says to keep it.
                if (!xmlPullParser.isWhitespace() || mShouldHonorWhitespacesBetweenTags) {
                    String text = xmlPullParser.getText();
                    // Drop line separators inside the text when configured to.
                    if (mShouldTrimNewLineOverflow) {
                        text = text.replace(LINE_SEPARATOR, "");
                    }
                    final SubtitleTextStylingType trackTextStylingType;
                    // The innermost open styled span decides the kind of text: ruby base, ruby
                    // text or plain; text outside any styled span, or under a style not yet
                    // parsed, is plain.
                    if (subtitleTextStyleStack.size() > 0 && subtitleStyleElementMap.get(subtitleTextStyleStack.peek().mStyleId) != null
                            && subtitleStyleElementMap.get(subtitleTextStyleStack.peek().mStyleId).getRuby() == SubtitleTextStylingType.TEXT) {
                        trackTextStylingType = SubtitleTextStylingType.TEXT;
                    } else if (subtitleTextStyleStack.size() > 0 && subtitleStyleElementMap.get(subtitleTextStyleStack.peek().mStyleId) != null
                            && subtitleStyleElementMap.get(subtitleTextStyleStack.peek().mStyleId).getRuby() == SubtitleTextStylingType.BASE) {
                        trackTextStylingType = SubtitleTextStylingType.BASE;
                    } else {
                        trackTextStylingType = SubtitleTextStylingType.NONE;
                    }
                    switch (trackTextStylingType) {
                        case BASE:
                            // Base text is appended like plain text and its inclusive range
                            // remembered, e.g. a buffer of length 2 and base text "abc" give the
                            // range 2 to 4.
                            annotationStartIndex = subtitleTextBuilder.length();
                            annotationEndIndex = annotationStartIndex + text.length() - 1;
                            subtitleTextBuilder.append(text);
                            break;
                        case TEXT:
                            // Ruby text is not appended to the buffer; it becomes an annotation
                            // over the latest base range instead.
                            final SubtitleAnnotationElement.Builder annotationBuilder = new SubtitleAnnotationElement.Builder();
                            annotationBuilder.mStart = annotationStartIndex;
                            annotationBuilder.mEnd = annotationEndIndex;
                            annotationBuilder.mAnnotationText = Preconditions.checkNotNull(text, "annotationText");
                            // The writing mode comes from the region named in attrMap, falling
                            // back to LRTB when no region is named or it has not been parsed yet.
                            final String annotationRegionId = attrMap.get(SubtitleAttribute.REGION);
                            final SubtitleRegionWritingMode writingMode = annotationRegionId != null
                                    && (regionElementMap.get(annotationRegionId) != null)
                                    ? regionElementMap.get(annotationRegionId).getWriteMode()
                                    : SubtitleRegionWritingMode.LRTB;
                            // Ruby position comes from the innermost styled span's style, and is
                            // UNRECOGNIZED when no span is open or its style is unknown.
                            final SubtitleRubyPosition rubyPosition =
                                    subtitleTextStyleStack.size() > 0
                                            ? (subtitleStyleElementMap.get(subtitleTextStyleStack.peek().mStyleId) != null
                                            ? subtitleStyleElementMap.get(subtitleTextStyleStack.peek().mStyleId).getRubyPosition() : SubtitleRubyPosition.UNRECOGNIZED)
                                            : SubtitleRubyPosition.UNRECOGNIZED;
                            final SubtitleAnnotationTextPosition textPosition;
                            // Grouped by the ordinal of the region's writing mode
                            switch (writingMode.ordinal()) {
                                // Each group maps BEFORE and AFTER to opposite sides and falls
                                // back to OVER for any other ruby position; an ordinal outside the
                                // listed groups also yields OVER.
                                case 0:
                                case 1:
                                case 4:
                                case 5: {
                                    if (rubyPosition == SubtitleRubyPosition.BEFORE) {
                                        textPosition = SubtitleAnnotationTextPosition.OVER;
                                    } else if (rubyPosition == SubtitleRubyPosition.AFTER) {
                                        textPosition = SubtitleAnnotationTextPosition.UNDER;
                                    } else {
                                        textPosition = SubtitleAnnotationTextPosition.OVER;
                                    }
                                    break;
                                }
                                case 2: {
                                    if (rubyPosition == SubtitleRubyPosition.BEFORE) {
                                        textPosition = SubtitleAnnotationTextPosition.RIGHT;
                                    } else if (rubyPosition == SubtitleRubyPosition.AFTER) {
                                        textPosition = SubtitleAnnotationTextPosition.LEFT;
                                    } else {
                                        textPosition = SubtitleAnnotationTextPosition.OVER;
                                    }
                                    break;
                                }
                                case 3:
                                case 6: {
                                    if (rubyPosition == SubtitleRubyPosition.BEFORE) {
                                        textPosition = SubtitleAnnotationTextPosition.LEFT;
                                    } else if (rubyPosition == SubtitleRubyPosition.AFTER) {
                                        textPosition = SubtitleAnnotationTextPosition.RIGHT;
                                    } else {
                                        textPosition = SubtitleAnnotationTextPosition.OVER;
                                    }
                                    break;
                                }
                                default: {
                                    textPosition = SubtitleAnnotationTextPosition.OVER;
                                }
                            }
                            annotationBuilder.mTextPosition = Preconditions.checkNotNull(textPosition, "textPosition");
                            subtitleAnnotationList.add(annotationBuilder.build());
                            break;
                        case NONE:
                            // Plain text just extends the paragraph buffer.
                            subtitleTextBuilder.append(text);
                        default:
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                switch (SubtitleTag.findMatch(xmlPullParser.getName())) {
                    case TT:
                    // Root, line-break and division end tags carry no state to close.
                    case BR:
                    case DIV:
                        break;
                    case BODY:
                        // Body values are resolved here from the attributes saved at the start
                        // tag; a value missing from the body leaves the earlier value, which is
                        // null for font size and line height.
                        if (bodyAttributes.containsKey(SubtitleAttribute.FONT_SIZE)) {
                            fontSize = bodyAttributes.get(SubtitleAttribute.FONT_SIZE);
                        }
                        if (bodyAttributes.containsKey(SubtitleAttribute.LINE_HEIGHT)) {
                            lineHeight = bodyAttributes.get(SubtitleAttribute.LINE_HEIGHT);
                        }
                        if (bodyAttributes.containsKey(SubtitleAttribute.SHOW_BACKGROUND)) {
                            final String showBackground = bodyAttributes.get(SubtitleAttribute.SHOW_BACKGROUND);
                            showBackgroundStatus = SubtitleShowBackgroundStatus.UNRECOGNIZED;
                            if (showBackground != null) {
                                // Values are matched case-insensitively against each status's
                                // attribute text; no match leaves UNRECOGNIZED.
                                for (final SubtitleShowBackgroundStatus status : SubtitleShowBackgroundStatus.values()) {
                                    if (showBackground.equalsIgnoreCase(status.mAttribute)) {
                                        showBackgroundStatus = status;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    case STYLE:
                        // The V1 and V2 style parsers accept only maps with an id, so styles
                        // without one are dropped; a style nested in a region reaches this point
                        // with an empty styleAttrMap and is dropped too.
                        if (styleElementParser.hasValidAttributes(styleAttrMap)) {
                            final SubtitleStyleElement styleElement = styleElementParser.parse(styleAttrMap);
                            subtitleStyleElementMap.put(styleElement.getId(), styleElement);
                            // styleAttrMap is copied because it is cleared right after. A later style
                            // with the same id replaces the earlier one in both maps.
                            styleIdToAttributesMap.put(styleElement.getId(), new HashMap<>(styleAttrMap));
                        }
                        // Cleared whether or not the style was valid, so the next style starts
                        // from an empty map.
                        styleAttrMap.clear();
                        break;
                    case SPAN:
                        // Only a span that pushed true closes a text style, so a plain span inside
                        // a styled one leaves the outer style open; if no span was recorded at
                        // all, the top style is still closed.
                        if ((spanStyledStack.isEmpty() || spanStyledStack.pop()) && subtitleTextStyleStack.size() > 0) {
                            final SubtitleTextStyle subtitleTextStyle = subtitleTextStyleStack.pop();
                            final int length = subtitleTextBuilder.length();
                            // The end is the index of the last character so far, inclusive: for
                            // "Hello world" with a span around "world", start is 6 and end is 10;
                            // an empty buffer gives 0.
                            subtitleTextStyle.setEnd((length == 0) ? 0 : length - 1);
                            subtitleTextStyleList.add(subtitleTextStyle);
                        }
                        break;
                    case P:
                        // Begin and end may come from the paragraph or from any span inside it,
                        // whichever was merged into attrMap last.
                        final String beginTimeText = attrMap.get(SubtitleAttribute.BEGIN);
                        final String endTimeText = attrMap.get(SubtitleAttribute.END);
                        boolean isValidParagraphAttributeMap = false;
                        // A paragraph counts only if both times parse and begin is strictly before
                        // end; any other paragraph is dropped, but the reset further below still
                        // runs.
                        if (beginTimeText != null && endTimeText != null) {
                            final long parsedBeginTime = parseTime(beginTimeText);
                            final long parsedEndTime = parseTime(endTimeText);
                            isValidParagraphAttributeMap = parsedBeginTime != -1L && parsedEndTime != -1L
                                    && parsedBeginTime < parsedEndTime;
                        }
                        if (isValidParagraphAttributeMap) {
                            // With a known sync sample delay, times are rebased onto the first subtitle's begin time.
                            if (subtitleTimeOffset != -1L) {
                                final long beginTime = parseTime(beginTimeText);

                                // Example with a delay of 200 and subtractValue 1000: the first
                                // paragraph at 10000 to 12000 keeps offset 200 and becomes 1200 to
                                // 3200; a later one at 15000 to 16000 gets offset 15000 - 10000 +
                                // 200 = 5200 and becomes 6200 to 7200.
                                if (firstBeginTime == -1L) {
                                    firstBeginTime = beginTime;
                                } else {
                                    subtitleTimeOffset = beginTime - firstBeginTime + delayToNearestSyncSample;
                                }
                            }

                            final String text = subtitleTextBuilder.toString();
                            Preconditions.checkNotNull(styleElementParser, "styleElementParser");
                            final long parsedBeginTime = parseTime(beginTimeText);
                            final long parsedEndTime = parseTime(endTimeText);
                            final long beginTimeMillis;
                            final long endTimeMillis;
                            if (subtitleTimeOffset != -1L) {
                                beginTimeMillis = subtitleTimeOffset + subtractValue;
                                // The paragraph keeps its duration; only its start moves.
                                endTimeMillis = parsedEndTime - parsedBeginTime + beginTimeMillis;
                            } else {
                                // Without a delay both times are shifted by subtractValue alone,
                                // so 10000 to 12000 with subtractValue 0, as parseXmlFile passes,
                                // stays 10000 to 12000.
                                beginTimeMillis = parsedBeginTime + subtractValue;
                                endTimeMillis = parsedEndTime + subtractValue;
                            }

                            // Merges the raw attributes of every named style in list order, later
                            // ones overriding earlier ones; ids with no stored style are skipped.
                            // Each stored map carries its own id, so the merged map has the id of
                            // the last style found.
                            final Map<SubtitleAttribute, String> paragraphStyleAttributes = new HashMap<>();
                            for (final String styleId : subtitleStyleIdList) {
                                final Map<SubtitleAttribute, String> styleAttributes = styleIdToAttributesMap.get(styleId);
                                if (styleAttributes != null) {
                                    paragraphStyleAttributes.putAll(styleAttributes);
                                }
                            }

                            final SubtitleTextElement.Builder subtitleTextElementBuilder = new SubtitleTextElement.Builder();
                            subtitleTextElementBuilder.mFormat = Preconditions.checkNotNull(textElementParser.getFormat(), "format");
                            subtitleTextElementBuilder.mSubtitleText = text;
                            // A negative result, for example from a negative subtractValue, throws
                            // IllegalArgumentException and ends the whole parse.
                            Preconditions.checkArgument(beginTimeMillis >= 0L, "Cannot set a negative begin time");
                            subtitleTextElementBuilder.mBeginTime = beginTimeMillis;
                            Preconditions.checkArgument(endTimeMillis >= 0L, "Cannot set a negative end time");
                            subtitleTextElementBuilder.mEndTime = endTimeMillis;
                            // No region attribute, or one naming a region not parsed yet, leaves
                            // the region null.
                            subtitleTextElementBuilder.mRegionElement = regionElementMap.get(attrMap.get(SubtitleAttribute.REGION));
                            // The merged map is parsed as one style; with the V1 or V2 parser, a
                            // paragraph whose styles were all unknown has no id in the map and so
                            // gets no style element.
                            subtitleTextElementBuilder.mStyleElement = !styleElementParser.hasValidAttributes(paragraphStyleAttributes)
                                    ? null : styleElementParser.parse(paragraphStyleAttributes);
                            // Copies are taken because the working lists are cleared right after.
                            subtitleTextElementBuilder.mTextStyles = new ArrayList<>(subtitleTextStyleList);
                            subtitleTextElementBuilder.mAnnotationElements = new ArrayList<>(subtitleAnnotationList);
                            subtitleElements.add(subtitleTextElementBuilder.build());
                        }
                        // Runs at every paragraph end, valid or not, so the next paragraph starts
                        // with empty text, attributes, style ids, text styles and annotations.
                        subtitleTextBuilder.setLength(0);
                        attrMap.clear();
                        subtitleTextStyleStack.clear();
                        subtitleStyleIdList.clear();
                        subtitleTextStyleList.clear();
                        subtitleAnnotationList.clear();
                        break;
                    case REGION:
                        // Regions are stored by id for later paragraphs; the V1 parser also needs
                        // a style id, the V2 parser only an id.
                        if (regionElementParser.hasValidAttributes(attrMap)) {
                            final SubtitleRegionElement regionElement = regionElementParser.parse(attrMap);
                            regionElementMap.put(regionElement.getId(), regionElement);
                        }
                        attrMap.clear();
                        // Ends the routing of style tags into attrMap, so later style tags fill
                        // styleAttrMap again.
                        isInRegion = false;
                        break;
                    case UNRECOGNIZED:
                        // Unknown start tags are consumed together with their end tags, so an
                        // unknown end tag seen here had no matching start.
                        DLog.warnf("MALFORMED XML: END TAG: <%s> DOES NOT HAVE A START TAG AND IS NOT RECOGNIZED.",
                                xmlPullParser.getName());
                    default:
                }
            }
        }

        // Collections.sort is stable, so paragraphs with equal begin and end times keep their
        // document order.
        Collections.sort(subtitleElements, new StartTimeComparator());

        return new SubtitleCollection(
                ImmutableList.copyOf(subtitleElements),
                subtitleStyleElementMap,
                regionElementMap,
                defaultSubtitleRegionId,
                defaultSubtitleStyleId,
                isForcedNarrative,
                fontSize,
                lineHeight,
                showBackgroundStatus);
    }

    /**
     * A helper to parse static TTML xml file to construct subtitle
     * @param subtitleFile xml file to parse
     * @param subtitleData Subtitle metadata
     * @return A SubtitleCollection containing a parsed list of Subtitle Elements based on the given input stream
     * @throws XmlPullParserException
     * @throws NoSuchFieldException
     * @throws IOException
     */
    public SubtitleCollection parseXmlFile(final File subtitleFile, final Subtitle subtitleData)
            throws XmlPullParserException, NoSuchFieldException, IOException {
        Preconditions.checkNotNull(subtitleFile, "subtitleFile");
        Preconditions.checkNotNull(subtitleData, "subtitleData");

        final TextElementParser textElementParser;
        final StyleElementParser styleElementParser;
        final RegionElementParser regionElementParser;
        // TTMLv2 content gets the V2 parsers, which read feature flags from the config; any other
        // format gets the V1 parsers.
        if (subtitleData.mFormat == SubtitleFormat.TTMLv2) {
            textElementParser = new TextElementParserV2();
            styleElementParser = new StyleElementParserV2(mSubtitleConfig);
            regionElementParser = new RegionElementParserV2(mSubtitleConfig);
        } else {
            textElementParser = new TextElementParserV1();
            styleElementParser = new StyleElementParserV1();
            regionElementParser = new RegionElementParserV1();
        }

        final boolean isForcedNarrative = subtitleData.mIsForcedNarrative;

        // Both streams are closed when parsing ends, whether normally or by exception.
        try (InputStream inputFileStream =
                     new FileInputStream(subtitleFile); InputStream inputStream = new BufferedInputStream(inputFileStream)) {
            // No shift and no sync sample delay, so times stay as written in the file.
            return parse(inputStream, isForcedNarrative,
                    0L, -1L, textElementParser, styleElementParser, regionElementParser);
        } finally {
            // Logged even when parsing throws.
            DLog.logf("END DOCUMENT");
        }
    }

    /**
     * A helper to parse TTML xml stream to construct subtitle
     * @param inputStream stream to parse
     * @param subtractValue offset added to each subtitle start and end time
     * @param delayToNearestSyncSample difference between the beginning of the first subtitle and the beginning of the first sync sample
     * @return A SubtitleCollection containing a parsed list of Subtitle Elements based on the given input stream
     * @throws XmlPullParserException
     * @throws NoSuchFieldException
     * @throws IOException
     */
    public SubtitleCollection parseXmlStream(final InputStream inputStream,
                                             final long subtractValue,
                                             final long delayToNearestSyncSample)
            throws XmlPullParserException, NoSuchFieldException, IOException {
        final TextElementParser textElementParser;
        final StyleElementParser styleElementParser;
        final RegionElementParser regionElementParser;
        // The version is chosen by a config flag read on each call, not by the content's format.
        if (mSubtitleConfig.mShouldUseTTMLV2Parser.getValue()) {
            textElementParser = new TextElementParserV2();
            styleElementParser = new StyleElementParserV2(mSubtitleConfig);
            regionElementParser = new RegionElementParserV2(mSubtitleConfig);
        } else {
            textElementParser = new TextElementParserV1();
            styleElementParser = new StyleElementParserV1();
            regionElementParser = new RegionElementParserV1();
        }

        // This method does not close the caller's stream; it stays owned by the caller.
        try {
            // Content read this way is never marked as forced narrative.
            return parse(inputStream, false, subtractValue, delayToNearestSyncSample, textElementParser, styleElementParser, regionElementParser);
        } finally {
            DLog.logf("END DOCUMENT");
        }
    }

    /**
     * Builds an enum-keyed map of the current start tag's attributes, matching names
     * case-insensitively against each SubtitleAttribute's attribute text; unmatched names are
     * logged and dropped, and two attributes that match the same entry keep the later value.
     */
    public final Map<SubtitleAttribute, String> getAttributes(final XmlPullParser xmlPullParser) throws NoSuchFieldException {
        // UNRECOGNIZED doubles as the marker for a name that matched no entry.
        final SubtitleAttribute currentSubtitleAttribute = SubtitleAttribute.UNRECOGNIZED;
        final int attributeCount = xmlPullParser.getAttributeCount();
        // The parser reports -1 when the current event is not a start tag
        if (attributeCount == -1) {
            // Thrown when called on anything but a start tag, which ends the whole parse.
            throw new NoSuchFieldException("Required entity attributes missing");
        }
        final Map <SubtitleAttribute, String> attributeMap = new EnumMap<>(SubtitleAttribute.class);
        for (int i = 0; i < attributeCount; i++) {
            final String attributeName = xmlPullParser.getAttributeName(i);
            final String attributeValue = xmlPullParser.getAttributeValue(i);
            SubtitleAttribute subtitleAttribute = currentSubtitleAttribute;
            if (attributeName != null) {
                for (final SubtitleAttribute candidateAttribute : SubtitleAttribute.values()) {
                    if (attributeName.equalsIgnoreCase(candidateAttribute.mAttribute)) {
                        subtitleAttribute = candidateAttribute;
                        break;
                    }
                }
            }
            if (subtitleAttribute == currentSubtitleAttribute) {
                DLog.debugf("UNSUPPORTED ATTRIBUTE: %s=%s", attributeName, attributeValue);
            } else {
                attributeMap.put(subtitleAttribute, attributeValue);
            }
        }
        return attributeMap;
    }

    /**
     * Counts nesting from the current start tag: each start adds one and each end removes one, so
     * at zero the parser sits on the matching end tag. For <x><y/></x> the depth goes 1, 2, 1, 0.
     */
    private void skipUnrecognizedTag(final XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            // The parser must stand on the start tag that is being skipped.
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                default:
            }
        }
    }

    /**
     * Class for comparing subtitle startTime's and endTime's.
     */
    @SuppressWarnings({"MissingExplicitSerialVersionUID"})
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SE_COMPARATOR_SHOULD_BE_SERIALIZABLE",
            justification = "We currently don't need to serialize SubtitleTextElement, so we don't care whether the comparator is serializable or not")
    public static class StartTimeComparator implements Comparator {
        // Only SubtitleParser itself can create one.
        private StartTimeComparator() {
        }

        @Override
        public int compare(final Object lhs, final Object rhs) {
            final SubtitleTextElement leftSubtitleTextElement = (SubtitleTextElement) lhs;
            final SubtitleTextElement rightSubtitleTextElement = (SubtitleTextElement) rhs;

            // ComparisonChain stops at the first difference, so end time only breaks ties in begin
            // time.
            return ComparisonChain.start()
                    .compare(leftSubtitleTextElement.mBeginTimeMillis, rightSubtitleTextElement.mBeginTimeMillis)
                    .compare(leftSubtitleTextElement.mEndTimeMillis, rightSubtitleTextElement.mEndTimeMillis)
                    .result();
        }
    }

    /**
     * Stamps elements built with the V1 parsers as DFXP.
     */
    public static class TextElementParserV1 extends TextElementParser {
        @Override
        public SubtitleFormat getFormat() {
            return SubtitleFormat.DFXP;
        }
    }

    /**
     * Stamps elements built with the V2 parsers as TTMLv2.
     */
    public static class TextElementParserV2 extends TextElementParser {
        @Override
        public SubtitleFormat getFormat() {
            return SubtitleFormat.TTMLv2;
        }
    }

    /**
     * Supplies only the format stamped on each parsed text element; parse rejects a null format.
     */
    public static abstract class TextElementParser {
        public abstract SubtitleFormat getFormat();
    }

    /**
     * Accepts any style with an id and reads fonts, color, origin, extent, overflow and both
     * alignments into a V1 style element.
     */
    public static class StyleElementParserV1 implements StyleElementParser {
            @Override
            public boolean hasValidAttributes(final Map<SubtitleAttribute, String> styleAttributeMap) {
                final boolean hasRequiredStyleTagAttributes = styleAttributeMap.get(SubtitleAttribute.ID) != null;
                return hasRequiredStyleTagAttributes;
            }

            @SuppressWarnings("PMD.AvoidInstantiatingObjectsInLoops")
            @Override
            public SubtitleStyleElement parse(final Map<SubtitleAttribute, String> styleAttributesMap) {
                final SubtitleStyleElement.StyleElementV1.Builder subtitleStyleBuilder = new SubtitleStyleElement.StyleElementV1.Builder();

                subtitleStyleBuilder.mId = Objects.requireNonNull(styleAttributesMap.get(SubtitleAttribute.ID));
                subtitleStyleBuilder.mFontFamily = styleAttributesMap.get(SubtitleAttribute.FONT_FAMILY);
                subtitleStyleBuilder.mFontWeight = styleAttributesMap.get(SubtitleAttribute.FONT_WEIGHT);
                subtitleStyleBuilder.mFontStyle = styleAttributesMap.get(SubtitleAttribute.FONT_STYLE);
                subtitleStyleBuilder.mFontSize = styleAttributesMap.get(SubtitleAttribute.FONT_SIZE);
                subtitleStyleBuilder.mColor = styleAttributesMap.get(SubtitleAttribute.COLOR);
                final String origin = styleAttributesMap.get(SubtitleAttribute.ORIGIN);
                // Origin and extent are set only when Dimension accepts the text, so a missing or
                // malformed value leaves the builder's own value.
                if (Dimension.isValid(origin)) {
                    subtitleStyleBuilder.mOrigin = Dimension.from(origin);
                }
                final String extent = styleAttributesMap.get(SubtitleAttribute.EXTENT);
                if (Dimension.isValid(extent)) {
                    subtitleStyleBuilder.mExtent = Dimension.from(extent);
                }
                final String overflow = styleAttributesMap.get(SubtitleAttribute.OVERFLOW);
                // Overflow is set only for values found in Overflow.LOOKUP; anything else keeps
                // the builder's default.
                if (overflow != null && Overflow.LOOKUP.containsKey(overflow)) {
                    subtitleStyleBuilder.mOverflow = Overflow.lookup(overflow);
                }
                // Missing or unknown alignments fall back to horizontal center and top.
                subtitleStyleBuilder.mTextAlignGravity = getTextAlignGravity(styleAttributesMap);
                subtitleStyleBuilder.mDisplayAlignGravity = getDisplayAlignGravity(styleAttributesMap);

                return subtitleStyleBuilder.build();
            }
    }

    /**
     * Accepts any style with an id; besides fonts, color and shear it reads text combine,
     * emphasis, ruby and text alignment, each only when its config flag is on, and sets no origin,
     * extent, overflow or gravity.
     */
    public static class StyleElementParserV2 implements StyleElementParser {
        public final SubtitleConfig mSubtitleConfig;

        public StyleElementParserV2(final SubtitleConfig subtitleConfig) {
            mSubtitleConfig = Preconditions.checkNotNull(subtitleConfig, "subtitleConfig");
        }

            @Override
            public boolean hasValidAttributes(final Map<SubtitleAttribute, String> styleAttributeMap) {
                final boolean hasRequiredStyleTagAttributes = styleAttributeMap.get(SubtitleAttribute.ID) != null;
                return hasRequiredStyleTagAttributes;
            }

            @SuppressWarnings("PMD.AvoidInstantiatingObjectsInLoops")
            @Override
            public SubtitleStyleElement parse(final Map<SubtitleAttribute, String> styleAttributesMap) {
                final SubtitleStyleElement.StyleElementV2.Builder subtitleStyleBuilder = new SubtitleStyleElement.StyleElementV2.Builder();

                subtitleStyleBuilder.mId = Objects.requireNonNull(styleAttributesMap.get(SubtitleAttribute.ID));
                subtitleStyleBuilder.mFontFamily = styleAttributesMap.get(SubtitleAttribute.FONT_FAMILY);
                subtitleStyleBuilder.mFontWeight = styleAttributesMap.get(SubtitleAttribute.FONT_WEIGHT);
                subtitleStyleBuilder.mFontStyle = styleAttributesMap.get(SubtitleAttribute.FONT_STYLE);
                subtitleStyleBuilder.mFontSize = styleAttributesMap.get(SubtitleAttribute.FONT_SIZE);
                subtitleStyleBuilder.mColor = styleAttributesMap.get(SubtitleAttribute.COLOR);
                subtitleStyleBuilder.mFontShear = styleAttributesMap.get(SubtitleAttribute.FONT_SHEAR);

                // Flags are read on each parse call, so a config change reaches styles parsed
                // afterwards.
                if (mSubtitleConfig.mIsTextCombineEnabled.getValue()) {
                    final String textCombine = styleAttributesMap.get(SubtitleAttribute.TEXT_COMBINE);
                    // Matched case-insensitively against each type's attribute text; a missing or
                    // unmatched value becomes UNRECOGNIZED rather than null.
                    SubtitleTextCombineType textCombineType = SubtitleTextCombineType.UNRECOGNIZED;
                    if (textCombine != null) {
                        for (final SubtitleTextCombineType candidateType : SubtitleTextCombineType.values()) {
                            if (textCombine.equalsIgnoreCase(candidateType.mAttribute)) {
                                textCombineType = candidateType;
                                break;
                            }
                        }
                    }
                    subtitleStyleBuilder.mTextCombine = textCombineType;
                }

                if (mSubtitleConfig.mIsTextEmphasisEnabled.getValue()) {
                    subtitleStyleBuilder.mTextEmphasis = styleAttributesMap.get(SubtitleAttribute.TEXT_EMPHASIS);
                }

                // Ruby kind and position decide how parse treats text in spans with this style:
                // BASE text is kept and its range marked, TEXT becomes an annotation placed by the
                // ruby position.
                if (mSubtitleConfig.mAreAnnotationsEnabled.getValue()) {
                    final String ruby = styleAttributesMap.get(SubtitleAttribute.RUBY);
                    SubtitleTextStylingType rubyType = SubtitleTextStylingType.UNRECOGNIZED;
                    if (ruby != null) {
                        for (final SubtitleTextStylingType candidateType : SubtitleTextStylingType.values()) {
                            if (ruby.equalsIgnoreCase(candidateType.mAttribute)) {
                                rubyType = candidateType;
                                break;
                            }
                        }
                    }
                    subtitleStyleBuilder.mRuby = rubyType;
                    final String rubyPosition = styleAttributesMap.get(SubtitleAttribute.RUBY_POSITION);
                    SubtitleRubyPosition subtitleRubyPosition = SubtitleRubyPosition.UNRECOGNIZED;
                    if (rubyPosition != null) {
                        for (final SubtitleRubyPosition candidatePosition : SubtitleRubyPosition.values()) {
                            if (rubyPosition.equalsIgnoreCase(candidatePosition.mAttribute)) {
                                subtitleRubyPosition = candidatePosition;
                                break;
                            }
                        }
                    }
                    subtitleStyleBuilder.mRubyPosition = subtitleRubyPosition;
                }

                if (mSubtitleConfig.mIsTextAlignEnabled.getValue()) {
                    subtitleStyleBuilder.mTextAlignment =
                            SubtitleTextAlignmentType.findMatch(styleAttributesMap.get(SubtitleAttribute.TEXT_ALIGN));
                }

                return subtitleStyleBuilder.build();
            }
    }

    /**
     * Accepts a region only when it has both an id and a style id, and keeps just those two
     * values.
     */
    public static class RegionElementParserV1 implements RegionElementParser {
        @Override
        public boolean hasValidAttributes(final Map<SubtitleAttribute, String> regionAttributeMap) {
            final boolean hasRequiredRegionTagAttributes = (regionAttributeMap.get(SubtitleAttribute.ID) != null
                            && regionAttributeMap.get(SubtitleAttribute.STYLE) != null);
            return hasRequiredRegionTagAttributes;
        }

        @Override
        public SubtitleRegionElement parse(final Map<SubtitleAttribute, String> regionAttributesMap) {
            final SubtitleRegionElement.RegionElementV1.Builder subtitleRegionElementBuilder = new SubtitleRegionElement.RegionElementV1.Builder();

            subtitleRegionElementBuilder.mId = Preconditions.checkNotNull(regionAttributesMap.get(SubtitleAttribute.ID), "id");
            subtitleRegionElementBuilder.mStyleId = Preconditions.checkNotNull(regionAttributesMap.get(SubtitleAttribute.STYLE), "styleId");

            return subtitleRegionElementBuilder.build();
        }
    }

    /**
     * Accepts a region with an id and reads its geometry, overflow, alignment, position, writing
     * mode and text alignment.
     */
    public static class RegionElementParserV2 implements RegionElementParser {
        public final SubtitleConfig mSubtitleConfig;

        public RegionElementParserV2(final SubtitleConfig subtitleConfig) {
            mSubtitleConfig = Preconditions.checkNotNull(subtitleConfig, "subtitleConfig");
        }

        @Override
        public boolean hasValidAttributes(final Map<SubtitleAttribute, String> regionAttributeMap) {
            final boolean hasRequiredRegionTagAttributes = regionAttributeMap.get(SubtitleAttribute.ID) != null;
            return hasRequiredRegionTagAttributes;
        }

        @SuppressWarnings("PMD.AvoidInstantiatingObjectsInLoops")
        @Override
        public SubtitleRegionElement parse(final Map<SubtitleAttribute, String> regionAttributesMap) {
            final SubtitleRegionElement.RegionElementV2.Builder subtitleRegionElementBuilder = new SubtitleRegionElement.RegionElementV2.Builder();

            subtitleRegionElementBuilder.mId = Objects.requireNonNull(regionAttributesMap.get(SubtitleAttribute.ID));

            final String origin = regionAttributesMap.get(SubtitleAttribute.ORIGIN);
            if (Dimension.isValid(origin)) {
                subtitleRegionElementBuilder.mOrigin = Dimension.from(origin);
            }

            final String extent = regionAttributesMap.get(SubtitleAttribute.EXTENT);
            if (Dimension.isValid(extent)) {
                subtitleRegionElementBuilder.mExtent = Dimension.from(extent);
            }

            // A missing or unknown overflow keeps the builder's default.
            final String overflow = regionAttributesMap.get(SubtitleAttribute.OVERFLOW);
            if (overflow != null && Overflow.LOOKUP.containsKey(overflow)) {
                subtitleRegionElementBuilder.mOverflow = Overflow.lookup(overflow);
            }

            subtitleRegionElementBuilder.mTextAlignGravity = getTextAlignGravity(regionAttributesMap);
            subtitleRegionElementBuilder.mDisplayAlignGravity = getDisplayAlignGravity(regionAttributesMap);
            // Besides the gravity above, the display-align value is also kept as an enum,
            // UNRECOGNIZED when missing or unknown.
            final String displayAlign = regionAttributesMap.get(SubtitleAttribute.DISPLAY_ALIGN);
            SubtitleDisplayAlignment displayAlignment = SubtitleDisplayAlignment.UNRECOGNIZED;
            if (displayAlign != null) {
                for (final SubtitleDisplayAlignment candidateAlignment : SubtitleDisplayAlignment.values()) {
                    if (displayAlign.equalsIgnoreCase(candidateAlignment.mAttribute)) {
                        displayAlignment = candidateAlignment;
                        break;
                    }
                }
            }
            subtitleRegionElementBuilder.mDisplayAlignment = displayAlignment;
            subtitleRegionElementBuilder.mPosition = regionAttributesMap.get(SubtitleAttribute.POSITION);
            // Writing mode is set only with vertical subtitles enabled, and then a missing or
            // unknown value becomes LRTB; parse uses it to place ruby annotations.
            if (mSubtitleConfig.mAreVerticalSubtitlesEnabled.getValue()) {
                final String writingMode = regionAttributesMap.get(SubtitleAttribute.WRITING_MODE);
                SubtitleRegionWritingMode regionWritingMode = SubtitleRegionWritingMode.LRTB;
                if (writingMode != null) {
                    for (final SubtitleRegionWritingMode candidateMode : SubtitleRegionWritingMode.values()) {
                        if (writingMode.equalsIgnoreCase(candidateMode.mAttribute)) {
                            regionWritingMode = candidateMode;
                            break;
                        }
                    }
                }
                subtitleRegionElementBuilder.mWriteMode = regionWritingMode;
            }
            subtitleRegionElementBuilder.mTextAlignment =
                    SubtitleTextAlignmentType.findMatch(regionAttributesMap.get(SubtitleAttribute.TEXT_ALIGN));

            return subtitleRegionElementBuilder.build();
        }
    }

    /**
     * Maps the text-align attribute to an Android gravity, horizontally centered by default.
     */
    private static int getTextAlignGravity(final Map<SubtitleAttribute, String> attributeMap) {
        // Names are lowercased with Locale.US before lookup, so "Right" maps to Gravity.RIGHT,
        // while an unknown name such as "justify" keeps CENTER_HORIZONTAL.
        final Map<String, Integer> textAlignGravities = ImmutableMap.of(
                "left", Gravity.LEFT,
                "right", Gravity.RIGHT,
                "center", Gravity.CENTER_HORIZONTAL,
                "start", Gravity.START,
                "end", Gravity.END);
        int gravity = Gravity.CENTER_HORIZONTAL;
        if (attributeMap.containsKey(SubtitleAttribute.TEXT_ALIGN)) {
            final String textAlign = attributeMap.get(SubtitleAttribute.TEXT_ALIGN).toLowerCase(Locale.US);
            if (textAlignGravities.containsKey(textAlign)) {
                gravity = textAlignGravities.get(textAlign);
            }
        }
        return gravity;
    }

    /**
     * Maps the display-align attribute to an Android gravity, top by default.
     */
    private static int getDisplayAlignGravity(final Map<SubtitleAttribute, String> attributeMap) {
        // "AFTER" maps to Gravity.BOTTOM once lowercased; any value outside the three names keeps
        // TOP.
        final Map<String, Integer> displayAlignGravities = ImmutableMap.of(
                "before", Gravity.TOP,
                "center", Gravity.CENTER_VERTICAL,
                "after", Gravity.BOTTOM);
        int gravity = Gravity.TOP;
        if (attributeMap.containsKey(SubtitleAttribute.DISPLAY_ALIGN)) {
            final String displayAlign = attributeMap.get(SubtitleAttribute.DISPLAY_ALIGN).toLowerCase(Locale.US);
            if (displayAlignGravities.containsKey(displayAlign)) {
                gravity = displayAlignGravities.get(displayAlign);
            }
        }
        return gravity;
    }

    /**
     * @return The given time in milliseconds, or -1 if it cannot be parsed.
     */
    public static long parseTime(final String time) {
        // A new formatter per call means no formatter state is shared between calls. In UTC,
        // "00:01:02.500" parses to 62500 ms; the UTC zone keeps the local offset from shifting the
        // result.
        try {
            // A null time throws NullPointerException, which the catch below does not handle; the
            // paragraph end in parse checks for null first.
            Preconditions.checkNotNull(time, "Cannot convert a null time to millis");
            final SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT_TTML, Locale.getDefault());
            timeFormat.setTimeZone(DurationUtils.UTC);
            return timeFormat.parse(time).getTime();
        } catch (final ParseException e) {
            DLog.exceptionf(e, "Cannot parse subtitle time %s", time);
            // Callers test for -1 to tell that the time could not be read.
            return -1L;
        }
    }

    /**
     * Hours, minutes, seconds and milliseconds; times in forms this pattern cannot read fail to
     * parse and make their paragraph invalid.
     */
    private static final String TIME_FORMAT_TTML = "HH:mm:ss.SSS";

    /**
     * The platform's line separator, appended for br tags and stripped from text events when
     * trimming is on.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
}
