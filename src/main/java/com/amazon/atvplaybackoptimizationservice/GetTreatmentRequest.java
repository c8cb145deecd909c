/*
 * Holds one required string, name, and builds it from JSON through the nested Parser, which offers
 * a streaming path over a JsonParser and a tree path over a JsonNode. Each public parse method
 * wraps its private parseInternal twin in a trace span. Each parseInternal fills a fresh Builder
 * field by field and then hands it to the constructor. A value that fails to parse is reported and
 * skipped so the remaining fields are still read. Whether name ended up missing is then decided by
 * the checks after the loop and in the constructor.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class GetTreatmentRequest {
    
    public final String name;

    /**
     * Copies name from the Builder, then enforces non-null with Guava Preconditions, which throws
     * NullPointerException. A Builder whose name was never set therefore cannot produce an
     * instance.
     */
    public GetTreatmentRequest(final Builder builder)
    {
        this.name = builder.name;
        Preconditions.checkNotNull(name, "Unexpected null field: name");
    }
    
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GetTreatmentRequest)) {
            return false;
        }
        final GetTreatmentRequest object = (GetTreatmentRequest) obj;
        return Objects.equal(this.name, object.name);
    }

    /**
     * Hashes exactly the field that equals compares, so equal requests always share a hash code.
     */
    @Override
    public int hashCode()
    {
        return Arrays.hashCode(new Object[] {
            name
        });
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
            .add("name", name)
            .toString(); 
    }
    

    /**
     * Mutable scratch holder; each parseInternal call creates its own, so values never carry over
     * between parses.
     */
    public static class Builder {
        public String name;
    }
    
    public static class Parser extends JacksonJsonParserBase<GetTreatmentRequest>
    {
        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }
        
        private final SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;

        @Override
        public GetTreatmentRequest parse(final JsonNode node) throws JsonContractException, IOException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block closes the span even when parsing throws, so every begun trace is
            // ended.
            final Object tracer = proxy.beginTrace("GetTreatmentRequest:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(tracer);
            }
        }

        @Override
        public GetTreatmentRequest parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object tracer = proxy.beginTrace("GetTreatmentRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(tracer);
            }
        }

        private GetTreatmentRequest parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            Builder builder = new Builder();
            // The caller must already have moved the parser onto the object's opening token; this
            // compares the current token with START_OBJECT before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token;
            while (JsonValidator.isInsideObject((token = parser.nextToken()))) {
                // Only a field name starts a field; any other token reaching this point is passed
                // over.
                if (token != JsonToken.FIELD_NAME) { continue; }
                final String fieldName = parser.getCurrentName();
                // Moves onto the value, so fieldToken is for example VALUE_STRING for "name":"a"
                // or VALUE_NULL for "name":null.
                parser.nextToken();
                final JsonToken fieldToken = parser.getCurrentToken();
                try {
                    switch(fieldName) {
                    
                        case "name":
                            // An explicit JSON null leaves name null, so it is treated like an
                            // absent field. A repeated name key overwrites the earlier value.
                            builder.name = fieldToken == JsonToken.VALUE_NULL ? null : stringParser.parse(parser);
                            break;


                        default:
                            // For an object or array value this skips the whole subtree, so the
                            // next nextToken lands on the following field name;
                            // {"x":{"y":1},"name":"a"} still yields name "a".
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException parseException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(parseException, fieldName + " failed to parse when parsing GetTreatmentRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
        
        // Runs only after every field is read, so the position of name in the input does not
        // matter.
        JsonParsingUtils.checkNotNull(builder.name, this, "name");


        return new GetTreatmentRequest(builder);
        }

        private GetTreatmentRequest parseInternal(final JsonNode node) throws IOException, JsonContractException
        {
            // Unknown fields need no skipping here because the tree is read by key, not by
            // position.
            JsonParsingUtils.throwIfNotObject(node, "GetTreatmentRequest");

            Builder builder = new Builder();
            final Iterator<String> iterator = node.fieldNames();
            while (iterator.hasNext()) { 
                final String fieldName = iterator.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch(fieldName) {
                        
                        case "name":
                            builder.name = fieldNode.isNull() ? null : stringParser.parse(fieldNode);
                            break;


                        default:
                            break;
                    }
                } catch (JsonContractException parseException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(parseException, fieldName + " failed to parse when parsing GetTreatmentRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.name, this, "name");


            return new GetTreatmentRequest(builder);
        }
    }
}
