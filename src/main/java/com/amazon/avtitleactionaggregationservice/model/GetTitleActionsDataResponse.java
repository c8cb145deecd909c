/*
 * Carries the result of a title actions data call: an optional map from identifier string to
 * TitleActionsDataResponse, and optional diagnostics text. Builder collects raw nullable values,
 * and the constructor wraps each one in a Guava Optional, so readers test isPresent rather than
 * check for null. The nested Parser reads JSON from a streaming JsonParser or a JsonNode tree,
 * traces each call, and passes it to a parseInternal that fills the Builder. No field is required,
 * so an empty object {} yields a response with both fields absent.
 */
package com.amazon.avtitleactionaggregationservice.model;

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
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

public class GetTitleActionsDataResponse {
    /**
     * The Optional objects that contain data fields of this object.
     */
    public final Optional<ImmutableMap<String, TitleActionsDataResponse>> response;
    /**
     * Absent when the builder's diagnostics was null, which covers a missing key, a JSON null, and
     * a value that failed to parse.
     */
    public final Optional<String> diagnostics;
    /**
     * Protected constructor uses Builder object to assign data fields
     * @param builder Builder object used to construct this object
     */
    protected GetTitleActionsDataResponse(final Builder builder) {
        // Optional.fromNullable turns a null map into Optional.absent(), while an empty but
        // non-null map stays present.
        this.response = Optional.fromNullable(builder.response);
        this.diagnostics = Optional.fromNullable(builder.diagnostics);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof GetTitleActionsDataResponse)) {
            return false;
        }
        final GetTitleActionsDataResponse object = (GetTitleActionsDataResponse) obj;
        // Both fields take part. Optional equality compares contents, so two absent values match,
        // and two present maps match when their entries match.
        return Objects.equal(this.response, object.response) && Objects.equal(this.diagnostics, object.diagnostics);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal responses get equal hash
        // codes.
        return java.util.Arrays.hashCode(new Object[] {response, diagnostics});
    }

    @Override
    public String toString() {
        final com.google.common.base.MoreObjects.ToStringHelper toStringHelper = com.google.common.base.MoreObjects.toStringHelper(this);
        // Unlike the request type, the text includes both fields, for example
        // GetTitleActionsDataResponse{response=Optional.absent(), diagnostics=Optional.of(x)}.
        toStringHelper.add("response", response);
        toStringHelper.add("diagnostics", diagnostics);
        return toStringHelper.toString();
    }

    /**
     * Class that should be used to build GetTitleActionsDataResponse 
     * objects
     */
    public static class Builder {
        /**
         * Public mutable fields that the Parser fills in place; either one may be left null.
         */
        public ImmutableMap<String, TitleActionsDataResponse> response;
        public String diagnostics;
    }


    public static class Parser extends JacksonJsonParserBase<GetTitleActionsDataResponse> {
        /**
         * Reads the response object, taking each key through StringParser and each value through
         * TitleActionsDataResponse.Parser.
         */
        private final MapParser<String,TitleActionsDataResponse> mIdentifierToTitleActionsResponseMapParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            final SimpleParsers.StringParser identifierParser = SimpleParsers.StringParser.INSTANCE;
            final TitleActionsDataResponse.Parser identifierToTitleActionsResponseMapParser = new TitleActionsDataResponse.Parser(objectMapper);
            mIdentifierToTitleActionsResponseMapParser = MapParser.newParser(identifierParser, identifierToTitleActionsResponseMapParser);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        private GetTitleActionsDataResponse parseInternal(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // p must already be on the response's START_OBJECT before the loop starts.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);

            JsonToken currentToken;
            while (JsonValidator.isInsideObject(currentToken = p.nextToken())) {
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = p.getCurrentName();
                p.nextToken();

                currentToken = p.getCurrentToken();
                try {
                    switch(fieldName) {
                        case "response":
                            // A JSON null, or a map that fails to parse, leaves response null, and
                            // the constructor then makes it Optional.absent().
                            builder.response = currentToken == JsonToken.VALUE_NULL ? null : mIdentifierToTitleActionsResponseMapParser.parse(p);
                            break;
                        case "diagnostics":
                            builder.diagnostics = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                            break;
                        default:
                            // An unknown key's value is skipped as a whole, including any nested
                            // objects or arrays.
                            p.skipChildren();
                            break;
                    }
                } catch (JsonContractException jce) {
                    // Reports the failure and continues. Nothing is checked after the loop, so a
                    // failed field simply ends up absent.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing GetTitleActionsDataResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // No required-field check comes before building, unlike in the request parser.
            return new GetTitleActionsDataResponse(builder);
        }

        @Override
        public GetTitleActionsDataResponse parse(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally, on both return and throw.
            final Object traceToken = serviceTypesProxy.beginTrace("GetTitleActionsDataResponse:Parse");

            try {
                return parseInternal(p);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        @Override
        public GetTitleActionsDataResponse parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = serviceTypesProxy.beginTrace("GetTitleActionsDataResponse:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        private GetTitleActionsDataResponse parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // On the tree path, the node must be a JSON object. The same two keys are read and all
            // other keys are ignored.
            JsonParsingUtils.throwIfNotObject(node, "GetTitleActionsDataResponse");
            final Builder builder = new Builder();

            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();

                final JsonNode child = node.get(fieldName);
                try {
                    switch(fieldName) {
                        case "response":
                            builder.response = child.isNull() ? null : mIdentifierToTitleActionsResponseMapParser.parse(child);
                            break;
                        case "diagnostics":
                            builder.diagnostics = child.isNull() ? null : mStringParser.parse(child);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing GetTitleActionsDataResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new GetTitleActionsDataResponse(builder);
        }
    }
}
