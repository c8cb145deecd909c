/*
 * Represents one airing as an immutable value and parses it from JSON. The value holds start and
 * end times as longs, an optional id, an optional list of attribute strings and an optional nested
 * program. A public mutable Builder collects raw values, and the constructor turns each null
 * reference into an absent Optional while copying the two longs. The Parser sets up its list, id
 * and program sub-parsers once in its constructor. For either a streaming parser or a tree node,
 * it traces the call, walks the object's fields, and builds the result through the constructor.
 */
package com.amazon.atv.schedule.distribution;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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

import javax.annotation.Nonnull;

public class LinearAiring {

    /**
     * All five fields take part in equals, hashCode and toString.
     */
    public final Optional<ImmutableList<String>> airingAttributes;
    /**
     * If the key is absent or its value fails to parse, this keeps the Builder's default of 0.
     */
    public final long startTime;
    public final Optional<String> airingId;
    public final long endTime;
    public final Optional<LinearProgram> program;

    public LinearAiring(final @Nonnull Builder builder) {
        // fromNullable turns a null Builder value into Optional.absent(), so these Optional fields
        // are never null themselves.
        airingAttributes = Optional.fromNullable(builder.airingAttributes);
        startTime = builder.startTime;
        airingId = Optional.fromNullable(builder.airingId);
        endTime = builder.endTime;
        program = Optional.fromNullable(builder.program);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof LinearAiring)) {
            return false;
        }
        final LinearAiring otherObject = (LinearAiring)other;
        // Objects.equal compares the two longs after boxing and treats two absent Optionals as
        // equal.
        return Objects.equal(airingAttributes, otherObject.airingAttributes) &&
               Objects.equal(startTime, otherObject.startTime) &&
               Objects.equal(airingId, otherObject.airingId) &&
               Objects.equal(endTime, otherObject.endTime) &&
               Objects.equal(program, otherObject.program);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal airings share a hash. The
        // longs are boxed, and each contributes Long.hashCode.
        return Arrays.hashCode(new Object[] {
                airingAttributes,
                startTime,
                airingId,
                endTime,
                program
        });
    }

    @Override
    public String toString() {
        // Optional fields print as Optional.of(...) or Optional.absent(); for example, JSON
        // without an airingId shows airingId=Optional.absent().
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("airingAttributes", airingAttributes);
        helper.add("startTime", startTime);
        helper.add("airingId", airingId);
        helper.add("endTime", endTime);
        helper.add("program", program);
        return helper.toString();
    }

    /**
     * Has no build method; the Parser writes these public fields and then passes the Builder to
     * the LinearAiring constructor. The longs start at 0 and the references start at null.
     */
    public static class Builder {

        public Builder() {
        }

        public ImmutableList<String> airingAttributes;
        public long startTime;
        public String airingId;
        public long endTime;
        public LinearProgram program;
    }

    public static class Parser extends JacksonJsonParserBase<LinearAiring> {

        public Parser(final @Nonnull ObjectMapper jsonMapper) {
            super(jsonMapper);
            // The list parser reads each element with the string parser. The program parser is
            // built with the same ObjectMapper this parser received.
            mLinearAiringAttributeListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            mLinearProgramParser = new LinearProgram.Parser(jsonMapper);
            mAiringIdParser = SimpleParsers.StringParser.INSTANCE;
        }

        private final ListParser<String> mLinearAiringAttributeListParser;
        private final LinearProgram.Parser mLinearProgramParser;
        private final SimpleParsers.StringParser mAiringIdParser;

        @Override
        @Nonnull
        public LinearAiring parse(final @Nonnull JsonParser input) throws java.io.IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block closes the trace whether parsing succeeds or throws; ":Parse"
            // labels the streaming path and ":ParseTree" the tree path.
            Object nativeTrace = proxy.beginTrace("LinearAiring:Parse");
            try {
                return parseInternal(input);
            } finally {
                proxy.endTrace(nativeTrace);
            }
        }

        @Override
        @Nonnull
        public LinearAiring parse(final @Nonnull JsonNode input) throws java.io.IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object nativeTrace = proxy.beginTrace("LinearAiring:ParseTree");
            try {
                return parseInternal(input);
            } finally {
                proxy.endTrace(nativeTrace);
            }
        }

        private LinearAiring parseInternal(final @Nonnull JsonNode input) throws IOException, JsonContractException {
            // Requires a JSON object node before any field is read.
            JsonParsingUtils.throwIfNotObject(input, "LinearAiring");
            final Builder builder = new Builder();

            final Iterator<String> fieldNames = input.fieldNames();
            while(fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode value = input.get(fieldName);

                try {
                    switch(fieldName) {
                        case "airingAttributes":
                            // A JSON null leaves the list null, which the constructor turns into
                            // an absent Optional.
                            builder.airingAttributes = value.isNull() ? null : mLinearAiringAttributeListParser.parse(value);
                            break;
                        case "startTime":
                            // A long cannot hold null, so an explicit null becomes a contract
                            // failure; the catch logs it and the field keeps 0. For example,
                            // {"startTime": null, "endTime": 1800} gives startTime 0 and endTime
                            // 1800.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field startTime can't be null");
                            }

                            builder.startTime = SimpleParsers.parsePrimitiveLong(value);
                            break;
                        case "airingId":
                            builder.airingId = value.isNull() ? null : mAiringIdParser.parse(value);
                            break;
                        case "endTime":
                            // Follows the same rule as startTime: a null end time is logged and
                            // leaves endTime at 0, and the other fields still parse.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field endTime can't be null");
                            }

                            builder.endTime = SimpleParsers.parsePrimitiveLong(value);
                            break;
                        case "program":
                            // The nested object is handed to LinearProgram's own Parser. A
                            // contract failure that escapes it is caught below, and if no earlier
                            // value was stored, the program stays absent.
                            builder.program = value.isNull() ? null : mLinearProgramParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch(final JsonContractException e) {
                    // Only JsonContractException is caught here. It is reported with the field
                    // name, and the loop moves on to the next field, while IOException propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing LinearAiring so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Calls the constructor directly because this Builder has no build method.
            return new LinearAiring(builder);
        }

        private LinearAiring parseInternal(final @Nonnull JsonParser input) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The streaming parser must be positioned on this airing's START_OBJECT when the
            // method is called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, input.getCurrentToken(), input);

            // Reads one token per pass while isInsideObject accepts it; anything that is not a
            // FIELD_NAME is passed over.
            while(JsonValidator.isInsideObject(input.nextToken())) {
                if(input.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = input.getCurrentName();
                // Moves from the field name onto its value, where every sub-parser below begins.
                input.nextToken();
                final JsonToken value = input.getCurrentToken();

                try {
                    switch(fieldName) {
                        case "airingAttributes":
                            // Checking the token for VALUE_NULL first means the list parser only
                            // sees real values.
                            builder.airingAttributes = value == JsonToken.VALUE_NULL ? null : mLinearAiringAttributeListParser.parse(input);
                            break;
                        case "startTime":
                            if (value == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field startTime can't be null");
                            }

                            // If a key repeats in the stream, each occurrence is assigned in turn,
                            // so the last value wins.
                            builder.startTime = SimpleParsers.parsePrimitiveLong(input);
                            break;
                        case "airingId":
                            builder.airingId = value == JsonToken.VALUE_NULL ? null : mAiringIdParser.parse(input);
                            break;
                        case "endTime":
                            if (value == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field endTime can't be null");
                            }

                            builder.endTime = SimpleParsers.parsePrimitiveLong(input);
                            break;
                        case "program":
                            // The nested program parser starts on this value token and reads the
                            // whole nested value from there.
                            builder.program = value == JsonToken.VALUE_NULL ? null : mLinearProgramParser.parse(input);
                            break;
                        default:
                            // For an unknown field, skipChildren consumes a nested object or array
                            // so that its inner names are not read as airing fields; on a scalar
                            // it does nothing.
                            input.skipChildren();
                            break;
                    }
                } catch(final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing LinearAiring so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new LinearAiring(builder);
        }
    }
}
