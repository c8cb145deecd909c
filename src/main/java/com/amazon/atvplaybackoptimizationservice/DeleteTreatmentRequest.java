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

public class DeleteTreatmentRequest {
    public final String name;

    private DeleteTreatmentRequest(Builder builder) { 
        // No instance ever holds a null name. A null here throws NullPointerException, and the
        // message names the field.
        this.name = Preconditions.checkNotNull(builder.name, "Unexpected null field: name");
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof DeleteTreatmentRequest)) {
            return false;
        }

        final DeleteTreatmentRequest otherDeleteTreatmentRequest = (DeleteTreatmentRequest) other;
        return Objects.equal(name, otherDeleteTreatmentRequest.name);
    }

    @Override
    public int hashCode() {
        // This hashes the same single field that equals compares, which keeps the two consistent.
        return Arrays.hashCode(new Object[]{
                name,
        });
    }

    /**
     * @return the name of the java class and the values of the fields in this instance
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this) 
                .add("name", name)
                .toString();
    }

    public static class Parser extends JacksonJsonParserBase<DeleteTreatmentRequest> {
        private final SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public DeleteTreatmentRequest parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // Wrap the main parsing in a trace
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceHandle = proxy.beginTrace("DeleteTreatmentRequest:Parse");
            // The trace is ended in finally, so it closes even when parsing throws.
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }

        @Override
        public DeleteTreatmentRequest parse(final JsonNode rootNode)
                throws IOException, JsonContractException {
            // Wrap the main parsing in a trace
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceHandle = proxy.beginTrace("DeleteTreatmentRequest:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }

        // Main parse implementation that operates directly on the Jackson JsonParser
        private DeleteTreatmentRequest parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must leave the parser on this object's START_OBJECT. The loop below stops
            // at the matching END_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Read events until the parser leaves the current object
            while (JsonValidator.isInsideObject(parser.nextToken())) {

                // Only a FIELD_NAME starts a value. Once a value is consumed, the next event is
                // normally another FIELD_NAME or the closing END_OBJECT.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    // To move on to the next event
                    continue;
                }

                final String currentName = parser.getCurrentName();

                // Advance one event past the current field name.  It's possible that this will advance
                // not just to the next event but to a boundary token like END_OBJECT.
                parser.nextToken();
                final JsonToken currentEventType = parser.getCurrentToken();

                // A JsonContractException for one field is logged and the loop goes on. A bad name
                // therefore only surfaces through the required check after the loop.
                try {
                    switch(currentName) {
                        case "name":
                            // An explicit JSON null is not passed to the string parser. It leaves
                            // name null, so the required check after the loop rejects it. A
                            // repeated "name" key overwrites the earlier value.
                            builder.name = currentEventType == JsonToken.VALUE_NULL ? null :  stringParser.parse(parser); 
                            break;
                        // skipChildren passes over a whole nested object or array, so its inner
                        // field names are not read as fields of this request. On a scalar value it
                        // does nothing.
                        default:
                            // If unexpected input is found, we should try to gracefully skip the entire children for that field
                            parser.skipChildren();
                    }
                } catch(JsonContractException ex) {
                    // Record the exception and keep parsing
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentName
                            + " failed to parse when parsing DeleteTreatmentRequest"
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                }
            }

            // name is required. It is still null if the key was missing, held JSON null, or failed
            // to parse, because the catch below logs that failure instead of throwing it.
            JsonParsingUtils.checkNotNull(builder.name, this, "name");
            return new DeleteTreatmentRequest(builder);
        }

        // Secondary parse implementation that operates on a JsonNode tree
        private DeleteTreatmentRequest parseInternal(final JsonNode rootNode)
                throws IOException, JsonContractException {
            // The tree path rejects any root that is not an object, such as an array or a bare
            // string, before reading fields.
            JsonParsingUtils.throwIfNotObject(rootNode, "DeleteTreatmentRequest");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldsIter = rootNode.fieldNames(); fieldsIter.hasNext();) {
                String currentFieldName = fieldsIter.next();
                final JsonNode fieldValueNode = rootNode.get(currentFieldName);
                try {
                    switch(currentFieldName) {
                        case "name":
                            builder.name = fieldValueNode.isNull() ? null :  stringParser.parse(fieldValueNode);
                            break;
                        // Unknown fields need no skipping here because the tree is already built,
                        // so they are simply ignored.
                        default:
                            // Unexpected field
                    }
                } catch(JsonContractException ex) {
                    // Record the exception and keep parsing
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentFieldName
                            + " failed to parse when parsing DeleteTreatmentRequest"
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.name, this, "name");
            return new DeleteTreatmentRequest(builder);
        }
    }

    /**
     * Holds the field values for a DeleteTreatmentRequest object
     */
    public static class Builder {
        /**
         * Null means not set. The parsers leave it null for a missing or JSON-null name.
         */
        public String name;
    }
}
