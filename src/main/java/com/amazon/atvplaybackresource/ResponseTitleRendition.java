/*
 * Holds the playback details of one title rendition as sixteen Guava Optional fields, filled from
 * a mutable Builder whose public fields may be left null. The nested Parser reads JSON into that
 * Builder, either from a streaming JsonParser or from an already built JsonNode tree, and then
 * hands the Builder to the constructor. Both paths pick a sub-parser by field name, treat a JSON
 * null as absent, ignore unknown names, and report a JsonContractException from one field without
 * stopping the rest. The two public parse methods wrap the private parseInternal methods in a
 * profiler trace. equals, hashCode and toString all cover the same sixteen fields.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackdevice.types.AudioQuality;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.atvplaybackdevice.types.VideoQuality;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Contains the asset information for a particular title for a single rendition.
 */
public class ResponseTitleRendition
{
    /**
     * Class for building instances of the enclosing class.
     */
    public static class Builder
    {
        /**
         * Text message to be displayed upon playback.
         */
        public String disclaimerText;

        /**
         * The audio quality for this title.
         */
        public AudioQuality audioQuality;

        /**
         * The video quality that is recommended for this title's downloadable assets.
         */
        public VideoQuality assetBundleVideoQuality;

        /**
         * Delete Asset After (DAA) time-stamp.
         */
        public String deleteAssetAfter;

        /**
         * The video quality for this title.
         */
        public VideoQuality videoQuality;

        /**
         * The video material type for this title.
         */
        public VideoMaterialType videoMaterialType;

        /**
         * Audit beacons.
         */
        public ImmutableList<AuditPing> auditPings;

        /**
         * The Personalization ID (pid).
         */
        public String pid;

        /**
         * The video resolution.
         */
        public String videoResolution;

        /**
         * Time shift information for this asset.
         */
        public TimeShift timeShift;

        /**
         * The media content ID.
         */
        public String contentId;

        /**
         * Entitlement information for this title rendition.
         */
        public SelectedEntitlement selectedEntitlement;

        /**
         * The title ID.
         */
        public String titleId;

        /**
         * The audio track id for the title.
         */
        public String audioTrackId;

        /**
         * Live lookback time in seconds.
         */
        public Long liveLookbackSec; 

        /**
         * An Amazon Standard Identification Number, used to identify an item.
         */
        public String asin;
    }

    /**
     * Text message to be displayed upon playback.
     */
    public final Optional<String> disclaimerText;

    /**
     * The audio quality for this title.
     */
    public final Optional<AudioQuality> audioQuality;

    /**
     * The video quality that is recommended for this title's downloadable assets.
     */
    public final Optional<VideoQuality> assetBundleVideoQuality;

    /**
     * Delete Asset After (DAA) time-stamp.
     */
    public final Optional<String> deleteAssetAfter;

    /**
     * The video quality for this title.
     */
    public final Optional<VideoQuality> videoQuality;

    /**
     * The video material type for this title.
     */
    public final Optional<VideoMaterialType> videoMaterialType;

    /**
     * Audit beacons.
     */
    public final Optional<ImmutableList<AuditPing>> auditPings;

    /**
     * The Personalization ID (pid).
     */
    public final Optional<String> pid;

    /**
     * The video resolution.
     */
    public final Optional<String> videoResolution;

    /**
     * Time shift information for this asset.
     */
    public final Optional<TimeShift> timeShift;

    /**
     * The media content ID.
     */
    public final Optional<String> contentId;

    /**
     * Entitlement information for this title rendition.
     */
    public final Optional<SelectedEntitlement> selectedEntitlement;

    /**
     * The title ID.
     */
    public final Optional<String> titleId;

    /**
     * The audio track id for the title.
     */
    public final Optional<String> audioTrackId;

    /**
     * Live lookback time in seconds.
     */
    public final Optional<Long> liveLookbackSec; 

    /**
     * An Amazon Standard Identification Number, used to identify an item.
     */
    public final Optional<String> asin;

    /**
     * Constructor for ResponseTitleRendition.
     */
    public ResponseTitleRendition(final Builder builder)
    {
        // Each builder field is read once and wrapped with fromNullable, so a field never seen in
        // the JSON and one sent as an explicit null both end up as Optional.absent(). None of
        // these instance fields is ever null. Reassigning a builder field after construction does
        // not change this instance.
        this.disclaimerText = Optional.fromNullable(builder.disclaimerText);
        this.audioQuality = Optional.fromNullable(builder.audioQuality);
        this.assetBundleVideoQuality = Optional.fromNullable(builder.assetBundleVideoQuality);
        this.deleteAssetAfter = Optional.fromNullable(builder.deleteAssetAfter);
        this.videoQuality = Optional.fromNullable(builder.videoQuality);
        this.videoMaterialType = Optional.fromNullable(builder.videoMaterialType);
        this.auditPings = Optional.fromNullable(builder.auditPings);
        this.pid = Optional.fromNullable(builder.pid);
        this.videoResolution = Optional.fromNullable(builder.videoResolution);
        this.timeShift = Optional.fromNullable(builder.timeShift);
        this.contentId = Optional.fromNullable(builder.contentId);
        this.selectedEntitlement = Optional.fromNullable(builder.selectedEntitlement);
        this.titleId = Optional.fromNullable(builder.titleId);
        this.audioTrackId = Optional.fromNullable(builder.audioTrackId);
        this.liveLookbackSec = Optional.fromNullable(builder.liveLookbackSec);
        this.asin = Optional.fromNullable(builder.asin);
    }

    /**
     * Two renditions are equal when all sixteen Optionals are equal. Optional equality compares
     * the contained values, so two absent fields count as equal.
     */
    @Override
    public boolean equals(Object object)
    {
        // Identity shortcut, so an instance compared with itself skips the sixteen field
        // comparisons.
        if (object == this)
        {
            return true;
        }
        // The instanceof test also returns false for a null argument, so no null check is needed
        // before the cast.
        if (!(object instanceof ResponseTitleRendition))
        {
            return false;
        }
        final ResponseTitleRendition that = (ResponseTitleRendition) object;
        // Objects.equal is null-safe, but the constructor never leaves a field null, so each call
        // in practice delegates to Optional.equals. A field added to the class must be added here,
        // in hashCode and in toString, or equal objects could hash differently.
        return Objects.equal(this.disclaimerText, that.disclaimerText)
            && Objects.equal(this.audioQuality, that.audioQuality)
            && Objects.equal(this.assetBundleVideoQuality, that.assetBundleVideoQuality)
            && Objects.equal(this.deleteAssetAfter, that.deleteAssetAfter)
            && Objects.equal(this.videoQuality, that.videoQuality)
            && Objects.equal(this.videoMaterialType, that.videoMaterialType)
            && Objects.equal(this.auditPings, that.auditPings)
            && Objects.equal(this.pid, that.pid)
            && Objects.equal(this.videoResolution, that.videoResolution)
            && Objects.equal(this.timeShift, that.timeShift)
            && Objects.equal(this.contentId, that.contentId)
            && Objects.equal(this.selectedEntitlement, that.selectedEntitlement)
            && Objects.equal(this.titleId, that.titleId)
            && Objects.equal(this.audioTrackId, that.audioTrackId)
            && Objects.equal(this.liveLookbackSec, that.liveLookbackSec)
            && Objects.equal(this.asin, that.asin);
    }

    /**
     * Consistent with equals because it hashes exactly the same sixteen fields.
     */
    @Override
    public int hashCode()
    {
        // Arrays.hashCode combines the element hashes in array order, so listing the fields in a
        // different order gives a different value for the same data. That is harmless as long as
        // equals uses the same fields.
        return Arrays.hashCode(new Object[] {
        this.disclaimerText,
            this.audioQuality,
            this.assetBundleVideoQuality,
            this.deleteAssetAfter,
            this.videoQuality,
            this.videoMaterialType,
            this.auditPings,
            this.pid,
            this.videoResolution,
            this.timeShift,
            this.contentId,
            this.selectedEntitlement,
            this.titleId,
            this.audioTrackId,
            this.liveLookbackSec,
            this.asin});
    }

    @Override
    public String toString()
    {
        // Prints every field, absent ones included, using each Optional's own string form such as
        // Optional.absent(). The output gives no sign of which fields were missing from the JSON
        // and which were sent as null.
        return MoreObjects.toStringHelper(this)
            .add("disclaimerText", this.disclaimerText)
            .add("audioQuality", this.audioQuality)
            .add("assetBundleVideoQuality", this.assetBundleVideoQuality)
            .add("deleteAssetAfter", this.deleteAssetAfter)
            .add("videoQuality", this.videoQuality)
            .add("videoMaterialType", this.videoMaterialType)
            .add("auditPings", this.auditPings)
            .add("pid", this.pid)
            .add("videoResolution", this.videoResolution)
            .add("timeShift", this.timeShift)
            .add("contentId", this.contentId)
            .add("selectedEntitlement", this.selectedEntitlement)
            .add("titleId", this.titleId)
            .add("audioTrackId", this.audioTrackId)
            .add("liveLookbackSec", this.liveLookbackSec)
            .add("asin", this.asin).toString();
    }

    /**
     * Parser for parsing JSON strings into ResponseTitleRendition objects.
     */
    public static class Parser extends JacksonJsonParserBase<ResponseTitleRendition>
    {
        /**
         * The only sub-parser built at its declaration rather than in the constructor. It turns
         * the videoMaterialType value into a VideoMaterialType constant.
         */
        private final EnumParser<VideoMaterialType> mvideoMaterialTypeParser
                = new EnumParser<>(VideoMaterialType.class);

        /**
         * Parses the nested selectedEntitlement object, using the same ObjectMapper as this
         * parser.
         */
        private final SelectedEntitlement.Parser mSelectedEntitlementParser;
        /**
         * Parses the nested timeShift object.
         */
        private final TimeShift.Parser mTimeShiftParser;
        /**
         * Shared long parser, used only for liveLookbackSec.
         */
        private final SimpleParsers.LongParser mlongTargetParser;
        /**
         * Parses the auditPings array into an ImmutableList, applying an AuditPing parser to each
         * element.
         */
        private final ListParser<AuditPing> mAuditPingListParser;
        /**
         * One VideoQuality enum parser serves both videoQuality and assetBundleVideoQuality.
         */
        private final EnumParser<VideoQuality> mvideoQualityParser;
        /**
         * Shared string parser, used directly for disclaimerText and deleteAssetAfter.
         */
        private final SimpleParsers.StringParser mstringTargetParser;
        
        /**
         * These six fields all point at the same StringParser instance as mstringTargetParser (set
         * in the constructor). Giving a field its own parser only needs a change to its assignment
         * there.
         */
        private final SimpleParsers.StringParser mpidParser;
        private final SimpleParsers.StringParser mresolutionParser;
        private final SimpleParsers.StringParser mcontentIdParser;
        private final SimpleParsers.StringParser mtitleIdParser;
        private final SimpleParsers.StringParser maudioTrackIdParser;
        private final SimpleParsers.StringParser masinParser;

        /**
         * Turns the audioQuality value into an AudioQuality constant.
         */
        private final EnumParser<AudioQuality> maudioQualityParser;

        /**
         * The ObjectMapper goes to the base class and to each nested object parser
         * (SelectedEntitlement, TimeShift, AuditPing), so nested objects are read with the same
         * mapper. All sub-parsers are created once here and reused on every parse call.
         */
        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
            this.mSelectedEntitlementParser = new SelectedEntitlement.Parser(objectMapper);
            this.mTimeShiftParser = new TimeShift.Parser(objectMapper);
            this.mlongTargetParser = SimpleParsers.LongParser.INSTANCE;
            this.mAuditPingListParser = ListParser.newParser(new AuditPing.Parser(objectMapper));
            this.mvideoQualityParser = new EnumParser<>(VideoQuality.class);
            this.mstringTargetParser = SimpleParsers.StringParser.INSTANCE;

            this.mpidParser = mstringTargetParser;
            this.mresolutionParser = mstringTargetParser;
            this.mcontentIdParser = mstringTargetParser;
            this.mtitleIdParser = mstringTargetParser;
            this.maudioTrackIdParser = mstringTargetParser;
            this.masinParser = mstringTargetParser;

            this.maudioQualityParser = new EnumParser<AudioQuality>(AudioQuality.class);
        }

        /**
         * Streaming entry point. The caller must have the parser positioned on the object's
         * START_OBJECT token.
         */
        @Override
        public ResponseTitleRendition parse(final JsonParser parser) throws IOException, JsonParseException,
                                                                      JsonContractException
        {
            // Profiler singleton, used for the trace and for reporting field failures.
            final ServiceTypesProxy profiler = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace label differs from the tree variant's, so the two parse paths can be told
            // apart in traces.
            final Object tracer = profiler.beginTrace("ResponseTitleRendition:Parse");
            try
            {
                // Delegate to a private method so the trace is always ended in the finally block.
                return parseInternal(parser);
            }
            finally
            {
                // Runs on success and on any thrown exception, so a begun trace is never left
                // open.
                profiler.endTrace(tracer);
            }
        }
        
        /**
         * Tree entry point, used when the JSON has already been read into a JsonNode. It is traced
         * separately under its own label.
         */
        @Override
        public ResponseTitleRendition parse(final JsonNode node) throws IOException, JsonContractException
        {
            final ServiceTypesProxy profiler = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object tracer = profiler.beginTrace("ResponseTitleRendition:ParseTree");
            try
            {
                // Delegate to a private method so the trace is always ended in the finally block.
                return parseInternal(node);
            }
            finally
            {
                profiler.endTrace(tracer);
            }
        }

        /**
         * Walks the object's tokens one at a time. When it returns, the parser has consumed the
         * object up to where JsonValidator.isInsideObject stops the loop. IOException and
         * JsonParseException are not caught here and stop the whole parse.
         */
        private ResponseTitleRendition parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException
        {
            // A fresh Builder on every call keeps per-call state out of the Parser, whose fields
            // are only sub-parsers set up once.
            Builder builder = new Builder();

            // START_OBJECT is required to be the current token.
            JsonValidator.checkEqual(
                JsonToken.START_OBJECT,
                parser.getCurrentToken(),
                parser
            );

            // These are reused on each loop pass. fieldName keeps the current key so the failure
            // report can name it.
            String fieldName;
            JsonToken token;
            // Each pass advances one token. A nested value is consumed by its sub-parser or by
            // skipChildren, so the next token read here is the next key of this object, not a
            // token inside the value.
            while (JsonValidator.isInsideObject(token = parser.nextToken()))
            {

                // Only keys start work. Any other token reaching this point is passed over.
                if (token == JsonToken.FIELD_NAME)
                {
                    // The key name must be read before advancing, because nextToken moves the
                    // parser onto the value.
                    fieldName = parser.getCurrentName();

                    // Move current field to value of property to enable parser to validate (check) contents.
                    parser.nextToken();
                    // The value's first token decides whether the field is null. For an object or
                    // array value it is START_OBJECT or START_ARRAY, which the matching sub-parser
                    // expects as its starting position.
                    final JsonToken peekValueToken = parser.getCurrentToken();

                    // The try covers a single field. A JsonContractException from one sub-parser
                    // is reported with the field's name, and the loop moves on to the next key.
                    // The builder field keeps whatever it held before, which is null unless an
                    // earlier duplicate key had set it.
                    try
                    {
                        // Key matching is exact and case-sensitive: "AudioQuality" would fall to
                        // the default branch and be skipped. If a key appears twice, the later
                        // successful parse overwrites the earlier value.
                        switch(fieldName)
                        {
                            // Example: {"disclaimerText": null} leaves the builder field null and
                            // the constructor makes it Optional.absent(). {"disclaimerText": "x"}
                            // calls the string parser and gives Optional.of("x").
                            case "disclaimerText":
                                builder.disclaimerText =
                                    peekValueToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mstringTargetParser.parse(parser);
                                break;

                            // The enum parser turns the JSON value into an AudioQuality. A value
                            // it cannot map surfaces as an exception, which the surrounding catch
                            // reports if it is a JsonContractException.
                            case "audioQuality":
                                builder.audioQuality =
                                    peekValueToken == JsonToken.VALUE_NULL
                                    ? null
                                    : maudioQualityParser.parse(parser);
                                break;

                            case "assetBundleVideoQuality":
                                builder.assetBundleVideoQuality =
                                    peekValueToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mvideoQualityParser.parse(parser);
                                break;

                            case "deleteAssetAfter":
                                builder.deleteAssetAfter =
                                    peekValueToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mstringTargetParser.parse(parser);
                                break;

                            case "videoQuality":
                                builder.videoQuality =
                                    peekValueToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mvideoQualityParser.parse(parser);
                                break;

                            case "videoMaterialType":
                                builder.videoMaterialType =
                                    peekValueToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mvideoMaterialTypeParser.parse(parser);
                                break;

                            // A non-null value is handed whole to the list parser, which reads the
                            // array and builds an ImmutableList of AuditPing. A null array leaves
                            // the field absent, which is different from an empty list.
                            case "auditPings":
                                builder.auditPings =
                                    peekValueToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mAuditPingListParser.parse(parser);
                                break;

                            case "pid":
                                builder.pid =
                                    peekValueToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mpidParser.parse(parser);
                                break;

                            case "videoResolution":
                                builder.videoResolution =
                                    peekValueToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mresolutionParser.parse(parser);
                                break;

                            // The TimeShift parser consumes the entire nested object, so after it
                            // returns the loop continues with this object's next key.
                            case "timeShift":
                                builder.timeShift =
                                    peekValueToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mTimeShiftParser.parse(parser);
                                break;

                            case "contentId":
                                builder.contentId =
                                    peekValueToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mcontentIdParser.parse(parser);
                                break;

                            // Handled like timeShift: the nested object is read whole by its own
                            // parser.
                            case "selectedEntitlement":
                                builder.selectedEntitlement =
                                    peekValueToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mSelectedEntitlementParser.parse(parser);
                                break;

                            case "titleId":
                                builder.titleId =
                                    peekValueToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mtitleIdParser.parse(parser);
                                break;

                            case "audioTrackId":
                                builder.audioTrackId =
                                    peekValueToken == JsonToken.VALUE_NULL
                                    ? null
                                    : maudioTrackIdParser.parse(parser);
                                break;

                            // A null value is absent, not zero. A number is read into a Long by
                            // the shared long parser.
                            case "liveLookbackSec":
                                builder.liveLookbackSec =
                                    peekValueToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mlongTargetParser.parse(parser);
                                break;

                            case "asin":
                                builder.asin =
                                    peekValueToken == JsonToken.VALUE_NULL
                                    ? null
                                    : masinParser.parse(parser);
                                break;

                            // For an unrecognized key whose value is an object or array,
                            // skipChildren moves to the matching end token. Without it, the loop
                            // would read the nested keys as if they belonged to this object. For a
                            // scalar value it leaves the position unchanged, and the next loop
                            // pass moves past it.
                            default:
                                parser.skipChildren();
                                break;
                        }
                    }
                    catch (final JsonContractException ex)
                    {
                        // If a field throws an error, continue to try to parse.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            fieldName + " failed to parse when parsing ResponseTitleRendition so we may drop this from the response (if field was required). Will try to continue parsing."
                        );
                    }
                }
                // else do nothing, this will be the case for events such as START_OBJECT.
        
            }
            // Any field whose key never appeared, failed to parse, or was null is still null in
            // the builder and becomes absent here.
            return new ResponseTitleRendition(builder);
        }


        /**
         * Tree variant with the same field mapping. Because the whole tree is already in memory,
         * no token position needs to be kept track of.
         */
        private ResponseTitleRendition parseInternal(final JsonNode node)
                throws IOException, JsonContractException
        {
            // Rejects a node that is not a JSON object before any field is looked at, so the field
            // loop below only ever runs over object nodes.
            JsonParsingUtils.throwIfNotObject(node, "ResponseTitleRendition");
            // A new builder per call, as in the streaming variant.
            Builder builder = new Builder();

            // Visits the object's keys in the order the node returns them. Any duplicate keys were
            // already resolved when the tree was built, so each name is seen once here.
            for (final Iterator<String> iterator = node.fieldNames(); iterator.hasNext();)
            {
                final String fieldName = iterator.next();
                // node.get returns the child for a key taken from fieldNames, so it is expected to
                // be non-null. An explicit JSON null shows up as a node whose isNull() is true.
                final JsonNode peekValueToken = node.get(fieldName);

                try
                {
                    // The same key names and sub-parsers as the streaming switch, so the two paths
                    // map each key to the same builder field.
                    switch(fieldName)
                    {
                        // The sub-parsers here take the child node instead of a positioned
                        // JsonParser. For example {"disclaimerText": null} gives isNull() true and
                        // an absent field.
                        case "disclaimerText":
                            builder.disclaimerText =
                                peekValueToken.isNull()
                                ? null
                                : mstringTargetParser.parse(peekValueToken);
                            break;

                        case "audioQuality":
                            builder.audioQuality =
                                peekValueToken.isNull()
                                ? null
                                : maudioQualityParser.parse(peekValueToken);
                            break;

                        case "assetBundleVideoQuality":
                            builder.assetBundleVideoQuality =
                                peekValueToken.isNull()
                                ? null
                                : mvideoQualityParser.parse(peekValueToken);
                            break;

                        case "deleteAssetAfter":
                            builder.deleteAssetAfter =
                                peekValueToken.isNull()
                                ? null
                                : mstringTargetParser.parse(peekValueToken);
                            break;

                        case "videoQuality":
                            builder.videoQuality =
                                peekValueToken.isNull()
                                ? null
                                : mvideoQualityParser.parse(peekValueToken);
                            break;

                        case "videoMaterialType":
                            builder.videoMaterialType =
                                peekValueToken.isNull()
                                ? null
                                : mvideoMaterialTypeParser.parse(peekValueToken);
                            break;

                        // The list parser receives the array node and builds the ImmutableList of
                        // AuditPing from its elements.
                        case "auditPings":
                            builder.auditPings =
                                peekValueToken.isNull()
                                ? null
                                : mAuditPingListParser.parse(peekValueToken);
                            break;

                        case "pid":
                            builder.pid =
                                peekValueToken.isNull()
                                ? null
                                : mpidParser.parse(peekValueToken);
                            break;

                        case "videoResolution":
                            builder.videoResolution =
                                peekValueToken.isNull()
                                ? null
                                : mresolutionParser.parse(peekValueToken);
                            break;

                        // The nested object node goes straight to the TimeShift parser. Nothing
                        // has to be skipped afterwards, because the tree is random-access.
                        case "timeShift":
                            builder.timeShift =
                                peekValueToken.isNull()
                                ? null
                                : mTimeShiftParser.parse(peekValueToken);
                            break;

                        case "contentId":
                            builder.contentId =
                                peekValueToken.isNull()
                                ? null
                                : mcontentIdParser.parse(peekValueToken);
                            break;

                        case "selectedEntitlement":
                            builder.selectedEntitlement =
                                peekValueToken.isNull()
                                ? null
                                : mSelectedEntitlementParser.parse(peekValueToken);
                            break;

                        case "titleId":
                            builder.titleId =
                                peekValueToken.isNull()
                                ? null
                                : mtitleIdParser.parse(peekValueToken);
                            break;

                        case "audioTrackId":
                            builder.audioTrackId =
                                peekValueToken.isNull()
                                ? null
                                : maudioTrackIdParser.parse(peekValueToken);
                            break;

                        // A null node gives an absent liveLookbackSec. Otherwise the long parser
                        // reads the node's value.
                        case "liveLookbackSec":
                            builder.liveLookbackSec =
                                peekValueToken.isNull()
                                ? null
                                : mlongTargetParser.parse(peekValueToken);
                            break;

                        case "asin":
                            builder.asin =
                                peekValueToken.isNull()
                                ? null
                                : masinParser.parse(peekValueToken);
                            break;

                        // Unknown keys need no skipChildren here, since moving to the next key
                        // does not depend on consuming the value.
                        default:
                            break;
                    }
                }
                catch (final JsonContractException ex)
                {
                    // If a field throws an error, continue to try to parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        ex,
                        fieldName + " failed to parse when parsing ResponseTitleRendition so we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }
            // Builds the instance from whatever the builder collected. Keys that failed or were
            // missing become absent, as in the streaming path.
            return new ResponseTitleRendition(builder);
        }

    }

}
