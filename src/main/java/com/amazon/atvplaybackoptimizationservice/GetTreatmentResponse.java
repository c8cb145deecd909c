/*
 * Holds two optional strings, payload and name, and builds them from JSON through the nested
 * Parser, which reads either a streaming JsonParser or a JsonNode tree. Each public parse method
 * opens a trace span and delegates to its private parseInternal twin. That method fills a fresh
 * Builder and passes it to the constructor, which wraps each value in Optional. No field is
 * required, so a field that is missing, null or fails to parse simply becomes absent instead of
 * stopping the parse.
 */
package com.amazon.atvplaybackoptimizationservice;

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

public class GetTreatmentResponse {
    
    public final Optional<String> payload;
    public final Optional<String> name;

    /**
     * Optional.fromNullable turns an unset or null Builder field into Optional.absent(). For
     * example, {"payload":"p"} yields payload present "p" and name absent.
     */
    public GetTreatmentResponse(final Builder builder)
    {
        this.payload = Optional.fromNullable(builder.payload);
        this.name = Optional.fromNullable(builder.name);
    }
    
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GetTreatmentResponse)) {
            return false;
        }
        final GetTreatmentResponse object = (GetTreatmentResponse) obj;
        // Optional compares by content, so two responses built from the same JSON values are equal
        // even though their Optional wrappers are separate objects.
        return Objects.equal(this.payload, object.payload)
                && Objects.equal(this.name, object.name);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares, keeping hashCode consistent with
        // equals.
        return Arrays.hashCode(new Object[] {
            payload, name
        });
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
            .add("payload", payload)
            .add("name", name)
            .toString(); 
    }
    

    /**
     * Mutable scratch holder; each parseInternal call creates its own and discards it once the
     * response is built.
     */
    public static class Builder {
        public String payload;
        public String name;
    }
    
    public static class Parser extends JacksonJsonParserBase<GetTreatmentResponse>
    {
        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }
        
        private final SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;

        @Override
        public GetTreatmentResponse parse(final JsonNode node) throws JsonContractException, IOException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the span whether parseInternal returns or throws.
            final Object tracer = proxy.beginTrace("GetTreatmentResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(tracer);
            }
        }

        @Override
        public GetTreatmentResponse parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object tracer = proxy.beginTrace("GetTreatmentResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(tracer);
            }
        }

        private GetTreatmentResponse parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            Builder builder = new Builder();
            // The caller must already have advanced the parser onto the object's opening token;
            // this compares the current token with START_OBJECT before the loop.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token;
            while (JsonValidator.isInsideObject((token = parser.nextToken()))) {
                if (token != JsonToken.FIELD_NAME) { continue; }
                final String fieldName = parser.getCurrentName();
                // Moves onto the value so fieldToken tells a JSON null apart from a real value
                // before any value parser is called.
                parser.nextToken();
                final JsonToken fieldToken = parser.getCurrentToken();
                try {
                    switch(fieldName) {
                    
                        case "payload":
                            // JSON null and a missing key both leave payload null and end up as
                            // absent. If the key repeats, the last value wins.
                            builder.payload = fieldToken == JsonToken.VALUE_NULL ? null : stringParser.parse(parser);
                            break;

case "name":
                            builder.name = fieldToken == JsonToken.VALUE_NULL ? null : stringParser.parse(parser);
                            break;


                        default:
                            // Skips an unknown field's value, including a nested object or array
                            // in full, so the loop stays aligned on the next field name.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException parseException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(parseException, fieldName + " failed to parse when parsing GetTreatmentResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
        


        // No required-field check is needed because every field is optional; an empty object {}
        // gives both fields absent.
        return new GetTreatmentResponse(builder);
        }

        private GetTreatmentResponse parseInternal(final JsonNode node) throws IOException, JsonContractException
        {
            // Non-object input is rejected first. Unknown keys are ignored without skipping, since
            // the tree is read by key.
            JsonParsingUtils.throwIfNotObject(node, "GetTreatmentResponse");

            Builder builder = new Builder();
            final Iterator<String> iterator = node.fieldNames();
            while (iterator.hasNext()) { 
                final String fieldName = iterator.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch(fieldName) {
                        
                        case "payload":
                            // isNull is true only for an explicit JSON null, which maps to absent
                            // just as a missing key does.
                            builder.payload = fieldNode.isNull() ? null : stringParser.parse(fieldNode);
                            break;

case "name":
                            builder.name = fieldNode.isNull() ? null : stringParser.parse(fieldNode);
                            break;


                        default:
                            break;
                    }
                } catch (JsonContractException parseException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(parseException, fieldName + " failed to parse when parsing GetTreatmentResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }


            return new GetTreatmentResponse(builder);
        }
    }
}
