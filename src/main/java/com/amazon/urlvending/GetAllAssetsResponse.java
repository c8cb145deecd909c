/*
 * Holds a result made of an optional list of GetAssetsResponseOrException entries and an optional
 * debInfo map from string keys to lists of DebStep, and reads it from JSON. The nested Parser
 * accepts a streaming JsonParser or a JsonNode tree. Each path fills a mutable Builder and hands
 * it to the private constructor, which wraps both values in Guava Optional. A field that is
 * missing, null or breaks its contract comes out absent while the other field is still read. List
 * and map decoding is handed to ListParser and MapParser instances that the Parser constructor
 * builds once.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class GetAllAssetsResponse {

    /**
     * Keys are read as strings and each value as a list of DebStep; absent when the field was
     * missing, null or failed to parse.
     */
    public final Optional<ImmutableMap<String, ImmutableList<DebStep>>> debInfo;

    /**
     * Each element comes from GetAssetsResponseOrException.Parser; absent under the same
     * conditions as debInfo.
     */
    public final Optional<ImmutableList<GetAssetsResponseOrException>> getAllAssetsResponseList;

    /**
     * fromNullable maps a null builder field to Optional.absent(), so neither field is ever null.
     */
    private GetAllAssetsResponse(Builder builder) {
        debInfo = Optional.fromNullable(builder.debInfo);
        getAllAssetsResponseList = Optional.fromNullable(builder.getAllAssetsResponseList);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetAllAssetsResponse)) {
            return false;
        }
        final GetAllAssetsResponse that = (GetAllAssetsResponse) obj;
        // Objects.equal handles the Optional wrappers null-safely; two absent fields count as
        // equal.
        return
           Objects.equal(this.debInfo, that.debInfo) &&
           Objects.equal(this.getAllAssetsResponseList, that.getAllAssetsResponseList)
        ;
    }

    @Override
    public int hashCode() {
        // Covers exactly the fields equals compares, so equal instances hash alike.
        return Arrays.hashCode(new Object[] {
            debInfo,
            getAllAssetsResponseList
        });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("debInfo", debInfo);
        helper.add("getAllAssetsResponseList", getAllAssetsResponseList);
        return helper.toString();
    }

    /**
     * Filled only by the parser below; a field never seen in the input stays null, and a later
     * duplicate in the stream replaces an earlier one.
     */
    public static class Builder {

        public ImmutableMap<String, ImmutableList<DebStep>> debInfo;

        public ImmutableList<GetAssetsResponseOrException> getAllAssetsResponseList;
    }

    public static class Parser extends JacksonJsonParserBase<GetAllAssetsResponse> {

        /**
         * Wraps one GetAssetsResponseOrException.Parser so each array element is parsed by it in
         * turn.
         */
        private final ListParser<GetAssetsResponseOrException> mGetAssetsResponseListParser;

        /**
         * Handles the whole nested structure: string keys, and for each key a list of DebStep
         * values.
         */
        private final MapParser<String, ImmutableList<DebStep>> mDebInfoMapParser;

        /**
         * Creates a new parser instance.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);

            mGetAssetsResponseListParser = ListParser.newParser(new GetAssetsResponseOrException.Parser(objectMapper));
            // Both composite parsers share the constructor's ObjectMapper with their element
            // parsers and are reused for every parse call.
            mDebInfoMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new DebStep.Parser(objectMapper)));
            
        }

        /**
         * Parse a {@link GetAllAssetsResponse} from a {@link JsonParser}.
         */
        @Override
        public GetAllAssetsResponse parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace runs in finally, so the trace is closed on success and on any exception.
            Object traceEntry = proxy.beginTrace("GetAllAssetsResponse:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(traceEntry);
            }
        }

        private GetAllAssetsResponse parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            final String beanName = "GetAllAssetsResponse";

            // Requires jp to be positioned on START_OBJECT before the call, since this reads the
            // current token instead of advancing.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // Advance from the field name to its value token, which both the null check and
                // the chosen parser read.
                jp.nextToken();
                final JsonToken fieldToken = jp.getCurrentToken();

                // A JsonContractException from one field is reported and that field is left unset;
                // other exception types propagate and end the parse.
                try {
    

                    switch(fieldName) {
                    // JSON null short-circuits to null without invoking the list parser, so the
                    // field ends up absent.
                    case "getAllAssetsResponseList": builder.getAllAssetsResponseList = fieldToken == JsonToken.VALUE_NULL ? null : mGetAssetsResponseListParser.parse(jp);   break;
                    case "debInfo": builder.debInfo = fieldToken == JsonToken.VALUE_NULL ? null : mDebInfoMapParser.parse(jp);   break;

                    default:
                        // Skips an unknown field's entire value; for nested objects or arrays
                        // skipChildren jumps past the matching close token.
                        jp.skipChildren();
                        break;
                    }
                } catch (JsonContractException jce) {
                    // Report the failed field and keep parsing the remaining fields.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName +
                            " failed to parse when parsing " + beanName +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new GetAllAssetsResponse(builder);
        }

        /**
         * Parse a {@link GetAllAssetsResponse} from a {@link JsonNode}.
         */
        @Override
        public GetAllAssetsResponse parse(final JsonNode jn) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceEntry = proxy.beginTrace("GetAllAssetsResponse:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                proxy.endTrace(traceEntry);
            }
        }

        private GetAllAssetsResponse parseInternal(final JsonNode jn) throws IOException, JsonContractException {
            final Builder builder = new Builder();
            final String beanName = "GetAllAssetsResponse";

            // Rejects a node that is not an object before reading any field.
            JsonParsingUtils.throwIfNotObject(jn, beanName);
            // Iterates the node's keys, so each field name is handled at most once on this path.
            for (final Iterator<String> fieldNames = jn.fieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = jn.get(fieldName);

                try {
    

                    switch(fieldName) {
                    case "getAllAssetsResponseList": builder.getAllAssetsResponseList = fieldNode.isNull() ? null : mGetAssetsResponseListParser.parse(fieldNode);   break;
                    case "debInfo": builder.debInfo = fieldNode.isNull() ? null : mDebInfoMapParser.parse(fieldNode);   break;

                    default:
                        // Unknown keys need no skipping here, as iteration is over whole entries,
                        // not tokens.
                        break;
                    }
                } catch (JsonContractException jce) {
                    // Report the failed field and keep parsing the remaining fields.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName +
                            " failed to parse when parsing " + beanName +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new GetAllAssetsResponse(builder);
        }
    }
}
