/*
 * Holds a title-decoration response with one optional list of DecorationResult values and parses
 * it from JSON through a streaming JsonParser path or a JsonNode tree path. Each path fills a
 * Builder, and the constructor wraps the list in an Optional. As a result, a missing key, a JSON
 * null or a list that fails to parse all give Optional.absent(). No field is required, so an empty
 * object {} parses to a response with no results.
 */
package com.amazon.atv.titledecoration;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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

/**
 * The single field is final and holds an Optional of an ImmutableList, so an instance cannot
 * change after construction.
 */
public class DecorateTitlesResponse {
    /**
     * @return Result of the request.
     */
    public final Optional<ImmutableList<DecorationResult>> decorationResults;

    public DecorateTitlesResponse(@Nonnull final Builder builder) {
        this.decorationResults = Optional.fromNullable( builder.decorationResults );
    }

    @Override
    public boolean equals (final Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof DecorateTitlesResponse)) {
            return false;
        }

        final DecorateTitlesResponse that = (DecorateTitlesResponse)o;

        // Two responses are equal when both lists are absent, or when both hold lists with equal
        // DecorationResult elements in the same order.
        return (Objects.equal(this.decorationResults, that.decorationResults));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { this.decorationResults });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("decorationResults", this.decorationResults);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<DecorateTitlesResponse> {
        private final ListParser<DecorationResult> mDecorationResultListParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // Builds one DecorationResult.Parser with the same ObjectMapper and wraps it in a
            // ListParser, so every array element goes through that element parser. It is created
            // once per Parser and reused on every call.
            this.mDecorationResultListParser = ListParser.newParser(new DecorationResult.Parser(objectMapper));
        }

        @Nonnull
        @Override
        public DecorateTitlesResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace whether or not parseInternal throws, so traces are
            // never left open.
            final Object trace = serviceTypesProxy.beginTrace("DecorateTitlesResponse:Parse");
            try {
                final DecorateTitlesResponse returnValue = this.parseInternal(parser);
                return returnValue;
            } finally {
                serviceTypesProxy.endTrace(trace);
            }

        }

        @Nonnull
        @Override
        public DecorateTitlesResponse parse(@Nonnull final JsonNode node) throws IOException,
                JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = serviceTypesProxy.beginTrace("DecorateTitlesResponse:ParseTree");
            try {
                final DecorateTitlesResponse returnValue = this.parseInternal(node);
                return returnValue;
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Nonnull
        private DecorateTitlesResponse parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already sit on this object's START_OBJECT token when this method is
            // called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String currentFieldName = parser.getCurrentName();
                parser.nextToken();
                final JsonToken currentFieldToken = parser.getCurrentToken();

                try {
                    switch (currentFieldName) {
                        case "decorationResults":
                            builder.decorationResults = currentFieldToken == JsonToken.VALUE_NULL ? null : this.mDecorationResultListParser.parse(parser);
                            break;

                        default:
                            // Any key other than decorationResults is skipped, with skipChildren
                            // stepping over a nested object or array value.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    // A failure inside the list is reported and the field keeps its prior value,
                    // which is null unless the key appeared before. The response is then still
                    // built, with decorationResults absent.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName + " failed to parse " +
                            "when parsing DecorateTitlesResponse so we may drop this from the response (if field was" +
                                    " required). Will try to continue parsing.");
                    continue;
                }
            }

            // There are no required-field checks, so every run of the loop that finishes ends with
            // a response.
            return new DecorateTitlesResponse(builder);
        }

        @Nonnull
        private DecorateTitlesResponse parseInternal(@Nonnull final JsonNode node) throws IOException,
                JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "DecorateTitlesResponse");
            final Builder builder = new Builder();

            // Unknown keys need no skipping in a tree and fall to the empty default case.
            for (final Iterator<String> it = node.fieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                final JsonNode childNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "decorationResults":
                            builder.decorationResults = childNode.isNull() ? null : this.mDecorationResultListParser.parse(childNode);
                            break;

                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse " +
                            "when parsing DecorateTitlesResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new DecorateTitlesResponse(builder);
        }
    }

    /**
     * Mutable holder passed to the constructor; a null decorationResults becomes
     * Optional.absent().
     */
    public static class Builder {
        public ImmutableList<DecorationResult> decorationResults;
    }
}
