/*
 * Reads a JSON object with two string fields, properties and filter, into an immutable
 * FirstFilterWithEmptyResult. Both fields are read with the plain string parser, so any structure
 * inside them arrives as a single string. Parser accepts either a streaming JsonParser or a
 * JsonNode tree. Each path loops over the object's keys, stores recognised values in a Builder and
 * builds the value from it inside a begin/end trace. Missing keys, JSON nulls and values that fail
 * to parse all leave the matching field absent.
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fields are public and final; presence is carried by the Optional wrapper rather than by null.
 */
public class FirstFilterWithEmptyResult  {
    public final Optional<String> properties;
    public final Optional<String> filter;

    /**
     * Converts each nullable builder field into an Optional; for example, a builder with only
     * filter set gives properties absent and filter present.
     */
    public FirstFilterWithEmptyResult(@Nonnull final Builder builder) {
        this.properties = Optional.fromNullable(builder.properties);
        this.filter = Optional.fromNullable(builder.filter);
    }

    /**
     * Null in either field means absent; the parse methods leave a field null whenever they do not
     * assign it.
     */
    public static class Builder {
        public String properties;
        public String filter;
    }

    /**
     * Two results are equal when both Optionals match, so both-absent equals both-absent, but
     * properties "a" with filter absent differs from properties "a" with filter "b".
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if(obj == this) {
            return true;
        }
        if(!(obj instanceof FirstFilterWithEmptyResult)) {
            return false;
        }
        FirstFilterWithEmptyResult other = (FirstFilterWithEmptyResult) obj;
        return Objects.equal(this.properties, other.properties) &&
            Objects.equal(this.filter, other.filter);
    }

    /**
     * Hashes properties then filter, the same pair equals compares, keeping hashing consistent
     * with equality.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.properties, this.filter});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("properties", this.properties)
            .add("filter", this.filter)
            .toString();
    }

    public static class Parser extends JacksonJsonParserBase<FirstFilterWithEmptyResult> {
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Tree input: anything other than an object node is rejected before any field is read.
         * Because the switch has no default, extra keys are passed over without being parsed.
         */
        private FirstFilterWithEmptyResult parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "FirstFilterWithEmptyResult");
            Builder builder = new Builder();
            Iterator<String> fieldNameIter = node.fieldNames();
            while(fieldNameIter.hasNext()) {
                String fieldName = fieldNameIter.next();
                JsonNode valueNode = node.get(fieldName);
                try {
                    switch(fieldName) {
                        case "properties": {
                            // isNull is tested first so that a JSON null gives absent rather than
                            // a call to the string parser.
                            builder.properties = ((!valueNode.isNull()) ? mStringParser.parse(valueNode) : null);
                            break;
                        }
                        case "filter": {
                            builder.filter = ((!valueNode.isNull()) ? mStringParser.parse(valueNode) : null);
                            break;
                        }
                    }
                } catch (JsonContractException jce) {
                    // A failure in one field is logged through the service proxy and the loop
                    // moves on, so the other field can still be filled.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, (fieldName + " failed to parse when parsing FirstFilterWithEmptyResult so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
            return new FirstFilterWithEmptyResult(builder);
        }

        @Override
        public FirstFilterWithEmptyResult parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // Ending the trace in finally closes it on both normal return and exception.
            Object tracingContext = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("FirstFilterWithEmptyResult:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(tracingContext);
            }
        }

        @Override
        public FirstFilterWithEmptyResult parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            Object tracingContext = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("FirstFilterWithEmptyResult:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(tracingContext);
            }
        }

        /**
         * Streaming input: the current token must be START_OBJECT when this is called. Every
         * FIELD_NAME is followed by one nextToken() that lands on its value, which the matching
         * case then reads. The loop ends at the first token that isInsideObject does not accept.
         */
        private FirstFilterWithEmptyResult parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while(JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if(jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    String fieldName = jsonParser.getCurrentName();
                    jsonParser.nextToken();
                    JsonToken valueToken = jsonParser.getCurrentToken();
                    try {
                        switch(fieldName) {
                            case "properties": {
                                builder.properties = ((valueToken != JsonToken.VALUE_NULL) ? mStringParser.parse(jsonParser) : null);
                                break;
                            }
                            case "filter": {
                                // If filter appears more than once, each occurrence replaces the
                                // previous value, so the last one is kept.
                                builder.filter = ((valueToken != JsonToken.VALUE_NULL) ? mStringParser.parse(jsonParser) : null);
                                break;
                            }
                            default: {
                                // For an unknown key whose value is an object or array,
                                // skipChildren jumps to the matching end token, so keys nested
                                // inside it are not read as properties or filter. A scalar value
                                // is one token and needs no skipping.
                                jsonParser.skipChildren();
                                break;
                            }
                        }
                    } catch (JsonContractException jce) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, (fieldName + " failed to parse when parsing FirstFilterWithEmptyResult so we may drop this from the response (if field was required). Will try to continue parsing."));
                    }
                }
            }
            // Unassigned builder fields stay null and surface as absent Optionals.
            return new FirstFilterWithEmptyResult(builder);
        }
    }
}
