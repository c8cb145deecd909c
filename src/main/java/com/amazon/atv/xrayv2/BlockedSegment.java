/*
 * Defines an immutable blocked-segment value with two optional parts, a time range and a segment
 * type, and a parser that builds it from JSON. Input can be a JSON tree or a streaming token
 * parser. Both paths fill a mutable Builder field by field and then pass it to the private
 * constructor, which wraps each value in an Optional. A field that is missing, explicitly null or
 * fails to parse ends up absent rather than aborting the whole object. Each public parse call is
 * bracketed by a trace begin and end on the shared ServiceTypesProxy singleton.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BlockedSegment {
    /**
     * Absent when the JSON had no such key, had null, or its value raised a JsonContractException
     * during parsing.
     */
    public final Optional<TimeRange> timeRange;
    public final Optional<SegmentType> segmentType;

    private BlockedSegment(@Nonnull Builder builder) {
        // A null builder field becomes Optional.absent(), so callers never see null here.
        timeRange = Optional.fromNullable(builder.timeRange);
        segmentType = Optional.fromNullable(builder.segmentType);
    }

    @Override
    public boolean equals(@Nullable Object object) {
        if (object == this) {
            return true;
        } else if (!(object instanceof BlockedSegment)) {
            return false;
        }
        BlockedSegment another = (BlockedSegment)object;
        // Guava Optionals compare by content, so two segments with both fields absent are equal.
        return Objects.equal(timeRange, another.timeRange)
               && Objects.equal(segmentType, another.segmentType);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping the two consistent.
        return Arrays.hashCode(new Object[]{timeRange, segmentType});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
               .add("timeRange", timeRange)
               .add("segmentType", segmentType)
               .toString();
    }

    /**
     * Mutable holder filled by the Parser; both fields start null and stay null for keys the JSON
     * never mentions.
     */
    public static class Builder {

        public TimeRange timeRange;

        public SegmentType segmentType;

    }

    public static class Parser extends JacksonJsonParserBase<BlockedSegment> {
        private final TimeRange.Parser mTimeRangeParser;
        private final EnumParser<SegmentType> mSegmentTypeParser;

        /**
         * Sub-parsers are created once per Parser and reused for every object it parses.
         */
        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            mTimeRangeParser = new TimeRange.Parser(objectMapper);
            mSegmentTypeParser = new EnumParser<>(SegmentType.class);
        }

        private BlockedSegment parseInternal(@Nonnull JsonNode json) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(json, "BlockedSegment");
            final BlockedSegment.Builder builtObj = new BlockedSegment.Builder();

            // Keys other than the two handled below match no case and are ignored without error.
            for (final Iterator<String> iter = json.fieldNames(); iter.hasNext();) {
                final String name = iter.next();
                final JsonNode fieldValue = json.get(name);

                try {
                    switch (name) {
                        case "timeRange": {
                            final TimeRange val;
                            // An explicit JSON null clears any value set by an earlier key of the
                            // same name, so the field ends absent.
                            if (fieldValue.isNull()) {
                                val = null;
                            } else {
                                val = mTimeRangeParser.parse(fieldValue);
                            }
                            builtObj.timeRange = val;
                            break;
                        }
                        case "segmentType": {
                            final SegmentType val;
                            if (fieldValue.isNull()) {
                                val = null;
                            } else {
                                val = mSegmentTypeParser.parse(fieldValue);
                            }
                            builtObj.segmentType = val;
                            break;
                        }
                    }
                } catch (final JsonContractException e) {
                    // Catching per field means a bad value only leaves that one field null; later
                    // keys are still read. Other exceptions such as IOException are not caught and
                    // end the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name +
                            " failed to parse when parsing BlockedSegment so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new BlockedSegment(builtObj);
        }

        /**
         * endTrace runs in finally, so the trace is closed even when parsing throws.
         */
        @Override
        public BlockedSegment parse(@Nonnull final JsonParser json) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("BlockedSegment:Parse");
            try {
                return parseInternal(json);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Override
        public BlockedSegment parse(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("BlockedSegment:ParseTree");
            try {
                return parseInternal(json);
            } finally {
                proxy.endTrace(token);
            }
        }

        /**
         * The parser must already sit on START_OBJECT; checkEqual verifies this before any token
         * is consumed.
         */
        private BlockedSegment parseInternal(@Nonnull JsonParser json) throws IOException, JsonParseException, JsonContractException {
            final BlockedSegment.Builder builtObj = new BlockedSegment.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, json.getCurrentToken(), json);
            for (JsonToken token = json.nextToken(); JsonValidator.isInsideObject(token); token = json.nextToken()) {
                // Only field-name tokens start a field; anything else at this level is passed
                // over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String name = json.getCurrentName();
                // Moves from the field name to its value, so the sub-parsers below start on the
                // value token.
                json.nextToken();
                final JsonToken value = json.getCurrentToken();

                try {
                    switch (name) {
                        case "timeRange": {
                            final TimeRange val;
                            // Null values are handled here so the sub-parsers are only handed real
                            // values.
                            if (value == JsonToken.VALUE_NULL) {
                                val = null;
                            } else {
                                val = mTimeRangeParser.parse(json);
                            }
                            // For a repeated key the last occurrence wins, e.g. two timeRange
                            // entries leave the second one.
                            builtObj.timeRange = val;
                            break;
                        }
                        case "segmentType": {
                            final SegmentType val;
                            if (value == JsonToken.VALUE_NULL) {
                                val = null;
                            } else {
                                val = mSegmentTypeParser.parse(json);
                            }
                            builtObj.segmentType = val;
                            break;
                        }
                        default:
                            // Unknown keys are skipped together with any nested object or array,
                            // e.g. {"extra":{"a":1},"segmentType":...} skips the whole extra
                            // object so the next turn lands on segmentType.
                            json.skipChildren();
                            continue;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name +
                            " failed to parse when parsing BlockedSegment so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new BlockedSegment(builtObj);
        }
    }

}
