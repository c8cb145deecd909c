/*
 * Holds the ads settings of a response, an optional advertising id and an opt-out flag, and parses
 * them from JSON either as a streaming token sequence or as an already-built tree. Both parse
 * paths fill a mutable Builder field by field and then hand it to the private constructor, which
 * wraps the nullable id in Optional. Each public parse call opens a trace on the ServiceTypesProxy
 * singleton and closes it in a finally block around the matching parseInternal. A field whose
 * value breaks the JSON contract is reported to that proxy and left out, so parsing carries on and
 * the field keeps its default.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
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

public class GetSyeAssetsV3Ads {
    /**
     * Absent when the JSON had no advertisingId key or gave it as null, since both cases leave the
     * builder field null.
     */
    public final Optional<String> advertisingId;
    /**
     * False unless the JSON supplied a non-null boolean; an absent key, or a null that is rejected
     * and logged, leaves the builder's default of false.
     */
    public final boolean optOutAdTracking;

    private GetSyeAssetsV3Ads(Builder builder) {
        this.advertisingId = Optional.fromNullable(builder.advertisingId);
        this.optOutAdTracking = builder.optOutAdTracking;
    }

    /**
     * Two instances are equal when their Optional ids are equal and their flags match; boxing the
     * flag lets Objects.equal compare it the same way as the id.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetSyeAssetsV3Ads)) {
            return false;
        }
        GetSyeAssetsV3Ads other = (GetSyeAssetsV3Ads) obj;
        if (Objects.equal(this.advertisingId, other.advertisingId) && Objects.equal(Boolean.valueOf(this.optOutAdTracking), Boolean.valueOf(other.optOutAdTracking))) {
            return true;
        }
        return false;
    }

    /**
     * Hashes the same two fields that equals compares, so equal instances give equal hashes.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.advertisingId, Boolean.valueOf(this.optOutAdTracking)});
    }

    public String toString() {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("advertisingId", this.advertisingId);
        toStringHelper.add("optOutAdTracking", this.optOutAdTracking);
        return toStringHelper.toString();
    }

    /**
     * Mutable holder the parsers fill as keys arrive; a repeated key overwrites the earlier value,
     * so the last occurrence wins.
     */
    public static class Builder {
        public String advertisingId;
        public boolean optOutAdTracking;
    }

    /**
     * Each parse call builds its own Builder, so no parse results are kept in the parser between
     * calls.
     */
    public static class Parser extends JacksonJsonParserBase<GetSyeAssetsV3Ads> {
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Parses an already-read tree; the trace opened here is closed in finally, so it ends even
         * when parseInternal throws.
         */
        public GetSyeAssetsV3Ads parse(JsonNode source) throws IOException, JsonContractException {
            GetSyeAssetsV3Ads result;
            Object eventHolder =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetSyeAssetsV3Ads:ParseTree");
            try {
                result = parseInternal(source);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(eventHolder);
            }
            return result;
        }

        /**
         * Streaming counterpart of the tree parse, traced under its own name; the parser must
         * already sit on the object's START_OBJECT token.
         */
        public GetSyeAssetsV3Ads parse(JsonParser jsonParser) throws IOException,
                                                                      JsonParseException,
                                                                      JsonContractException {
            GetSyeAssetsV3Ads result;
            Object eventHolder =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetSyeAssetsV3Ads:Parse");
            try {
                result = parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(eventHolder);
            }
            return result;
        }

        private GetSyeAssetsV3Ads parseInternal(JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Fails at once unless the current token is START_OBJECT, so callers must advance onto
            // the object before calling.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                // Each pass reads one token, and a field name is followed by reading its value
                // token, so one pass consumes a whole key and value pair.
                JsonToken token = parser.nextToken();
                // Once JsonValidator reports the token is no longer inside the object, the fields
                // gathered so far become the result.
                if (!JsonValidator.isInsideObject(token)) {
                    return new GetSyeAssetsV3Ads(builder);
                }
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    JsonToken fieldValueToken = parser.getCurrentToken();
                    try {
                        // Map the field name to its index; unknown fields stay -1
                        int hashCode = fieldName.hashCode();
                        int fieldIndex = -1;
                        // The cheap hash comparison narrows the candidate and equals confirms it,
                        // so a different name sharing the hash still falls through to -1.
                        if (hashCode == -124344481) {
                            if (fieldName.equals("advertisingId")) {
                                fieldIndex = 0;
                            }
                        } else if (hashCode == 1307785717 && fieldName.equals("optOutAdTracking")) {
                            fieldIndex = 1;
                        }
                        if (fieldIndex == 0) {
                            // A JSON null stores null, which the constructor turns into an absent
                            // Optional; any other value goes through the string parser.
                            builder.advertisingId =
                                    fieldValueToken == JsonToken.VALUE_NULL ? null
                                                                            : this.mStringParser.parse(
                                                                                    parser);
                        } else if (fieldIndex == 1) {
                            if (fieldValueToken != JsonToken.VALUE_NULL) {
                                builder.optOutAdTracking = SimpleParsers.parsePrimitiveBoolean(parser);
                            } else {
                                // A primitive boolean has no null form, so null is rejected; the
                                // catch below logs it and the flag stays false.
                                throw new JsonContractException("primitive field optOutAdTracking can't be null");
                            }
                        } else {
                            // Unknown keys are passed over with skipChildren so an object or array
                            // value is consumed whole and the next token read is the following
                            // key.
                            parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                                fieldName + " failed to parse when parsing GetSyeAssetsV3Ads so we may drop this from the response "
                                        + "(if field was required). Will try to continue parsing.");
                    }
                }
            }
        }

        private GetSyeAssetsV3Ads parseInternal(JsonNode node)
                throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "GetSyeAssetsV3Ads");
            Builder builder = new Builder();
            Iterator<String> it = node.fieldNames();
            // Walks the tree's keys; unlike the streaming path nothing is consumed here, so
            // unknown keys need no skipping and are simply ignored.
            while (it.hasNext()) {
                String fieldName = it.next();
                JsonNode value = node.get(fieldName);
                try {
                    // Map the field name to its index; unknown fields stay -1
                    int hashCode = fieldName.hashCode();
                    int fieldIndex = -1;
                    if (hashCode == -124344481) {
                        if (fieldName.equals("advertisingId")) {
                            fieldIndex = 0;
                        }
                    } else if (hashCode == 1307785717 && fieldName.equals("optOutAdTracking")) {
                        fieldIndex = 1;
                    }
                    if (fieldIndex == 0) {
                        builder.advertisingId = value.isNull() ? null : this.mStringParser.parse(value);
                    } else if (fieldIndex == 1) {
                        if (!value.isNull()) {
                            builder.optOutAdTracking = SimpleParsers.parsePrimitiveBoolean(value);
                        } else {
                            throw new JsonContractException("primitive field optOutAdTracking can't be null");
                        }
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing GetSyeAssetsV3Ads so we may drop this from the response "
                                    + "(if field was required). Will try to continue parsing.");
                }
            }
            return new GetSyeAssetsV3Ads(builder);
        }
    }
}
