/*
 * Models a batch response whose single optional field maps string keys to TTSResponse values, and
 * reads it from JSON. Parser hands the whole "timecodes" object to a map parser that reads keys as
 * strings and reads values with a TTSResponse.Parser built on the same ObjectMapper. Both the
 * streaming JsonParser path and the JsonNode tree path fill a Builder and pass it to the private
 * constructor, which turns a null map into an absent Optional. A contract failure in the field is
 * reported and leaves it absent; other exceptions propagate after the trace is closed.
 */
package com.amazon.atvtransitiontimecodeservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Batch response holding TTSResponse timecodes keyed by string.
 */
public class TTSBatchResponse {
    /**
     * Absent when "timecodes" is missing, null or failed to parse; in equals, a present empty map
     * is not the same as absent.
     */
    public final Optional<ImmutableMap<String, TTSResponse>> timecodes;

    private TTSBatchResponse(final Builder builder) {
        // Optional.fromNullable maps an unset or null-valued field to absent.
        this.timecodes = Optional.fromNullable(builder.timecodes);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof TTSBatchResponse)) {
            return false;
        }

        final TTSBatchResponse rhs = (TTSBatchResponse)obj;
        return Objects.equal(this.timecodes, rhs.timecodes);
    }

    @Override
    public int hashCode() {
        // A one-element Arrays.hashCode gives 31 + h, where h is the Optional's hash; for example,
        // h = 10 gives 41.
        return Arrays.hashCode(new Object[]{
                this.timecodes,
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("timecodes", this.timecodes);
        return toStringHelper.toString();
    }

    /**
     * Builder to aid with the creation of TTSBatchResponse. Refer
     * {@link com.amazon.atvtransitiontimecodeservice.TTSBatchResponse} for more information.
     */
    public static class Builder {

        public ImmutableMap<String, TTSResponse> timecodes;

        public Builder() {
        }
    }

    /**
     * Parses objects of type TTSBatchResponse.
     */
    public static class Parser extends JacksonJsonParserBase<TTSBatchResponse> {
        /**
         * Created once in the constructor; the nested TTSResponse.Parser shares this parser's
         * mapper.
         */
        private final MapParser<String, TTSResponse> mbatchMapParser;

        /**
         * @param mapper An object mapper used to parse JSON at the level of the fields inside the object of
         * TTSBatchResponse.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mbatchMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                    new TTSResponse.Parser(mapper));
        }

        @Override
        public TTSBatchResponse parse(final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            // The trace name "Parse" tells the streaming path apart from the tree path, which is
            // traced as "ParseTree".
            final Object methodTraceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    "TTSBatchResponse:Parse");
            try {
                return parseInternal(jp);
            } finally {
                // Runs in finally, so the trace ends on both a normal return and an exception.
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(methodTraceToken);
            }
        }

        @Override
        public TTSBatchResponse parse(final JsonNode root) throws IOException,
                JsonContractException {
            final Object methodTraceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    "TTSBatchResponse:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(methodTraceToken);
            }
        }

        private TTSBatchResponse parseInternal(final JsonNode root) throws IOException,
                JsonContractException {
            // Throws for any non-object root before the builder exists.
            JsonParsingUtils.throwIfNotObject(root, "TTSBatchResponse");

            final TTSBatchResponse.Builder builder = new TTSBatchResponse.Builder();
            final Iterator<String> fieldNames = root.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "timecodes":
                            // If the map parser throws, this assignment does not happen, so the
                            // field stays absent rather than holding part of a map.
                            builder.timecodes =
                                    fieldNode.isNull()
                                            ? null
                                            : mbatchMapParser.parse(fieldNode);
                            break;
                        default:
                            // Unknown keys are ignored; continue skips the rest of the loop body.
                            continue;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse " +
                            "when parsing TTSBatchResponse so we may drop this from the response (if field was " +
                            "required). Will try to continue parsing.");
                }
            }

            // Returns an object even if the field failed, so a successful return does not mean
            // timecodes is present.
            return new TTSBatchResponse(builder);
        }

        /**
         * Called by parse(JsonParser jp) to do the actual work of parsing underlying JSON.
         */
        private TTSBatchResponse parseInternal(final JsonParser jp) throws IOException,
                JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The parser must be on START_OBJECT; any other token fails here.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token = jp.nextToken();
            while (JsonValidator.isInsideObject(token))
            {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Advances onto the value so that VALUE_NULL can be checked before delegating
                    // to the map parser.
                    jp.nextToken();

                    final JsonToken currentToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "timecodes":
                                // The map parser starts on the value's first token; the nextToken
                                // at the bottom of the loop depends on it stopping on the value's
                                // last token.
                                builder.timecodes = currentToken == JsonToken.VALUE_NULL
                                        ? null
                                        : mbatchMapParser.parse(jp);
                                break;
                            default:
                                // Skip down to our level so we don't accidentally parse a field that
                                // happens to have the same name as one of ours
                                jp.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // Parsing resumes with the next token, and timecodes keeps whatever value
                        // it held before.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse " +
                                "when parsing TTSBatchResponse so we may drop this from the response (if field was " +
                                "required). Will try to continue parsing.");
                    }
                }
                token = jp.nextToken();
            }

            return new TTSBatchResponse(builder);
        }
    }
}
