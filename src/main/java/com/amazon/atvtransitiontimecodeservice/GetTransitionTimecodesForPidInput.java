/*
 * Holds an optional pid string and an optional ContentType enum value, and builds them from a JSON
 * object. The Parser accepts either a Jackson tree or a streaming JsonParser, and both paths write
 * into the Builder's two public fields. The constructor then wraps each field in Guava's Optional.
 * Only "pid" and "contentType" are read and other keys are ignored. A value that breaks its
 * contract is reported through ServiceTypesProxy and leaves only that field unset, while the
 * remaining keys are still parsed. equals, hashCode and toString use both fields.
 */
package com.amazon.atvtransitiontimecodeservice;

import com.amazon.atvtransitiontimecodeservice.types.ContentType;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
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

public class GetTransitionTimecodesForPidInput {
    /**
     * Absent when "pid" was missing, was JSON null, or failed to parse as a string.
     */
    @Nonnull
    public final Optional<String> pid;
    /**
     * Absent when "contentType" was missing, was JSON null, or was rejected by the EnumParser.
     */
    @Nonnull
    public final Optional<ContentType> contentType;

    @SuppressWarnings("javadoc")
    public GetTransitionTimecodesForPidInput(@Nonnull final Builder builder) {
        // Each builder field is wrapped on its own, so one absent value does not affect the other.
        this.pid = Optional.fromNullable(builder.pid);
        this.contentType = Optional.fromNullable(builder.contentType);
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        else if (!(object instanceof GetTransitionTimecodesForPidInput)) {
            return false;
        }

        final GetTransitionTimecodesForPidInput rhs = (GetTransitionTimecodesForPidInput) object;

        // Checks pid first and then contentType, returning false at the first mismatch; for
        // example {"pid":"x"} and {"pid":"x","contentType":null} compare equal because both
        // contentType values are absent.
        return!Objects.equal(pid, rhs.pid) ? false : !Objects.equal(contentType, rhs.contentType) ? false : true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields, in the same order, that equals compares.
        return Arrays.hashCode(new Object[]{pid, contentType});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("pid", pid);
        helper.add("contentType", contentType);
        return helper.toString();
    }

    /**
     * Parses a GetTransitionTimecodesForPidInput from a JsonParser or a JsonNode.
     */
    public static class Parser extends JacksonJsonParserBase<GetTransitionTimecodesForPidInput> {

        
        @Nonnull
        private final SimpleParsers.StringParser mpidParser;
        
        @Nonnull
        private final EnumParser<ContentType> mcontentTypeParser;
        

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super( objectMapper );

            
            // A shared singleton string parser, so no per-instance state is created for pid.
            mpidParser = SimpleParsers.StringParser.INSTANCE;
            
            // The enum parser is bound to ContentType.class here and reused for every parse.
            mcontentTypeParser = new EnumParser<ContentType>(ContentType.class);
        }

        @Nonnull
        private GetTransitionTimecodesForPidInput parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
        	// Anything other than a JSON object is refused before any field is examined.
        	JsonParsingUtils.throwIfNotObject(root, "GetTransitionTimecodesForPidInput");

            final Builder builder = new Builder();
            final Iterator<String> rootIter = root.fieldNames();
            while (rootIter.hasNext()) {
                final String key = rootIter.next();
                // Keys come from the already built tree, so their order does not matter and
                // unknown ones are simply passed over.
                final JsonNode value = root.get(key);
                try {
                    switch (key) {
                        
                        case "pid":
                        	// JSON null is stored as null and becomes absent, the same result as a
                        	// missing key.
                        	builder.pid = value.isNull()  ? null : 
                    				mpidParser.parse(value);
                        	
                            break;
                        
                        case "contentType":
                        	// The enum value is handed to the EnumParser only when it is not JSON
                        	// null.
                        	builder.contentType = value.isNull()  ? null : 
                    				mcontentTypeParser.parse(value);
                        	
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // The catch is per key: if "pid" fails, its field stays null, yet
                    // "contentType" is still read on a later pass; an IOException is not caught
                    // and propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, key + " failed to parse when parsing GetTransitionTimecodesForPidInput so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new GetTransitionTimecodesForPidInput( builder );
        }

        @Nonnull
        @Override
        public GetTransitionTimecodesForPidInput parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Trace begin and end are paired with try/finally, so the handle is released on both
            // success and exception.
            final Object traceHandle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetTransitionTimecodesForPidInput:Parse");
            try {
            	 return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceHandle);
            }
        }

        @Nonnull
        @Override
        public GetTransitionTimecodesForPidInput parse(final JsonNode node) throws IOException, JsonContractException {
            final Object traceHandle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetTransitionTimecodesForPidInput:ParseTree");
            try {
            	 return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceHandle);
            }
        }
        
      @Nonnull  
        private GetTransitionTimecodesForPidInput parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            GetTransitionTimecodesForPidInput.Builder builder = new GetTransitionTimecodesForPidInput.Builder();

            // Precondition: the parser must already be positioned on START_OBJECT, which the
            // caller has to arrange.
            com.amazon.avod.util.json.JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // One token is consumed per pass, and the loop keeps going while
            // JsonValidator.isInsideObject accepts it.
            while (com.amazon.avod.util.json.JsonValidator.isInsideObject(parser.nextToken())) {
                com.fasterxml.jackson.core.JsonToken t = parser.getCurrentToken();
                switch (t) {
                    case FIELD_NAME:
                        String fieldName = parser.getCurrentName();
                        // Moves from the field name to its value, so that t and the sub-parsers
                        // see the value token.
                        parser.nextToken();
                        t = parser.getCurrentToken();
                        try {
                            switch (fieldName) {
                            
                            case "pid":
                            	// A repeated "pid" key overwrites the earlier value, so the last
                            	// occurrence wins.
                            	builder.pid = t == com.fasterxml.jackson.core.JsonToken.VALUE_NULL  ? null : 
                        				mpidParser.parse(parser);
                        	
                            break;
                            
                            case "contentType":
                            	builder.contentType = t == com.fasterxml.jackson.core.JsonToken.VALUE_NULL  ? null : 
                        				mcontentTypeParser.parse(parser);
                        	
                            break;
                            default:
                                // skipChildren jumps over a nested object or array belonging to an
                                // unknown key, keeping the next nextToken from landing inside it.
                                parser.skipChildren();
                                break;
                            }
                        } catch (JsonContractException ex) {
                            // The field stays unset and the loop continues with the next token.
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing GetTransitionTimecodesForPidInput so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                }
            }
            return new GetTransitionTimecodesForPidInput(builder);
        }
    }

    @SuppressWarnings("checkstyle:hiddenfield")
    public static class Builder {
        
        /**
         * Null means not provided; the constructor turns it into Optional.absent().
         */
        @Nullable
        public String pid;
        
        @Nullable
        public ContentType contentType;

        
    }
}
