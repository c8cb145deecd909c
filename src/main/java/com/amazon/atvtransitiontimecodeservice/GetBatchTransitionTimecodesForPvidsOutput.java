/*
 * Holds one optional nested map (string key to an inner map of string key to TTSResponse) and
 * turns a JSON object into it. The Parser reads either a Jackson tree or a streaming JsonParser.
 * Both paths fill the Builder's public field, and the constructor wraps that field in Guava's
 * Optional. Only the key "pvidBatchMap" is read and other keys are ignored. If that field breaks
 * the contract, the error is reported through ServiceTypesProxy and the field is left unset rather
 * than the whole parse failing. equals, hashCode and toString all use this single field.
 */
package com.amazon.atvtransitiontimecodeservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GetBatchTransitionTimecodesForPvidsOutput {
    /**
     * Absent when the key was missing, was JSON null, or failed to parse; for example
     * {"pvidBatchMap":{"a":{"b":{...}}}} gives a map where "a" leads to an inner map where "b"
     * leads to a TTSResponse.
     */
    @Nonnull
    public final Optional<ImmutableMap<String, ImmutableMap<String, TTSResponse>>> pvidBatchMap;

    @SuppressWarnings("javadoc")
    public GetBatchTransitionTimecodesForPvidsOutput(@Nonnull final Builder builder) {
        // Optional.fromNullable turns the builder's null into absent, so this field itself is
        // never null; the map reference is stored as given.
        this.pvidBatchMap = Optional.fromNullable(builder.pvidBatchMap);
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        else if (!(object instanceof GetBatchTransitionTimecodesForPvidsOutput)) {
            return false;
        }

        final GetBatchTransitionTimecodesForPvidsOutput rhs = (GetBatchTransitionTimecodesForPvidsOutput) object;

        // Guava's Objects.equal is null-safe, and two absent Optionals are equal, so an object
        // built from a missing key equals one built from an explicit null.
        return!Objects.equal(pvidBatchMap, rhs.pvidBatchMap) ? false : true;
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal objects get equal hashes.
        return Arrays.hashCode(new Object[]{pvidBatchMap});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("pvidBatchMap", pvidBatchMap);
        return helper.toString();
    }

    /**
     * Parses a GetBatchTransitionTimecodesForPvidsOutput from a JsonParser or a JsonNode.
     */
    public static class Parser extends JacksonJsonParserBase<GetBatchTransitionTimecodesForPvidsOutput> {

        
        /**
         * Built once in the constructor and reused for every parse call on this Parser instance.
         */
        @Nonnull
        private final MapParser<String, ImmutableMap<String, TTSResponse>> mpvidBatchMapParser;
        

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super( objectMapper );

            // Composes three parsers: the outer keys and inner keys are read as strings, and the
            // inner values go through a TTSResponse.Parser that shares this objectMapper.
            mpvidBatchMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new TTSResponse.Parser(objectMapper)));
        }

        @Nonnull
        private GetBatchTransitionTimecodesForPvidsOutput parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
        	// A root that is not a JSON object is refused here, before the builder exists.
        	JsonParsingUtils.throwIfNotObject(root, "GetBatchTransitionTimecodesForPvidsOutput");

            final Builder builder = new Builder();
            final Iterator<String> rootIter = root.fieldNames();
            while (rootIter.hasNext()) {
                final String key = rootIter.next();
                // The tree is already fully read, so any field order works and unknown keys need
                // no skipping.
                final JsonNode value = root.get(key);
                try {
                    switch (key) {
                        
                        case "pvidBatchMap":
                        	// An explicit JSON null stores null, which ends up as absent, the same
                        	// result as a missing key.
                        	builder.pvidBatchMap = value.isNull()  ? null : 
                    				mpvidBatchMapParser.parse(value);
                        	
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // The catch sits inside the loop, so a JsonContractException on one key is
                    // reported and the loop moves on; the builder field stays null, and an
                    // IOException is not caught here and propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, key + " failed to parse when parsing GetBatchTransitionTimecodesForPvidsOutput so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new GetBatchTransitionTimecodesForPvidsOutput( builder );
        }

        @Nonnull
        @Override
        public GetBatchTransitionTimecodesForPvidsOutput parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // endTrace runs in finally, so the trace handle is closed even when parsing throws.
            final Object traceHandle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetBatchTransitionTimecodesForPvidsOutput:Parse");
            try {
            	 return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceHandle);
            }
        }

        @Nonnull
        @Override
        public GetBatchTransitionTimecodesForPvidsOutput parse(final JsonNode node) throws IOException, JsonContractException {
            final Object traceHandle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetBatchTransitionTimecodesForPvidsOutput:ParseTree");
            try {
            	 return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceHandle);
            }
        }
        
      @Nonnull  
        private GetBatchTransitionTimecodesForPvidsOutput parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            GetBatchTransitionTimecodesForPvidsOutput.Builder builder = new GetBatchTransitionTimecodesForPvidsOutput.Builder();

            // Precondition: the caller must already have moved the parser onto the object's
            // START_OBJECT token.
            com.amazon.avod.util.json.JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass advances exactly one token, and the loop continues while
            // JsonValidator.isInsideObject accepts that token.
            while (com.amazon.avod.util.json.JsonValidator.isInsideObject(parser.nextToken())) {
                com.fasterxml.jackson.core.JsonToken t = parser.getCurrentToken();
                // Only FIELD_NAME tokens are acted on; any other token falls out of the switch
                // without effect.
                switch (t) {
                    case FIELD_NAME:
                        String fieldName = parser.getCurrentName();
                        // Steps from the name onto its value, so the null test and the map parser
                        // both start at the value token.
                        parser.nextToken();
                        t = parser.getCurrentToken();
                        try {
                            switch (fieldName) {
                            
                            case "pvidBatchMap":
                            	// If the key appears twice, the later value overwrites the earlier
                            	// one.
                            	builder.pvidBatchMap = t == com.fasterxml.jackson.core.JsonToken.VALUE_NULL  ? null : 
                        				mpvidBatchMapParser.parse(parser);
                        	
                            break;
                            default:
                                // For an unknown key, skipChildren consumes a nested object or
                                // array so that the next nextToken lands after it and not inside
                                // it; a scalar value needs nothing skipped.
                                parser.skipChildren();
                                break;
                            }
                        } catch (JsonContractException ex) {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing GetBatchTransitionTimecodesForPvidsOutput so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                }
            }
            return new GetBatchTransitionTimecodesForPvidsOutput(builder);
        }
    }

    @SuppressWarnings("checkstyle:hiddenfield")
    public static class Builder {
        
        /**
         * Null means not set; the constructor maps that to Optional.absent().
         */
        @Nullable
        public ImmutableMap<String, ImmutableMap<String, TTSResponse>> pvidBatchMap;

        
    }
}
