/*
 * Holds an optional immutable list of MatureContentEvent values and builds it from a JSON object.
 * The Parser reads either a Jackson tree or a streaming JsonParser. Both paths set the Builder's
 * one public field, and the constructor wraps that field in Guava's Optional. Only
 * "matureContentEvents" is read and other keys are ignored. A list that fails its contract is
 * reported through ServiceTypesProxy and leaves the field absent, without aborting the parse.
 * equals, hashCode and toString use only this field.
 */
package com.amazon.atvtransitiontimecodeservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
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
import javax.annotation.Nullable;

public class MatureContentElement {
    /**
     * Absent when the key was missing, was JSON null, or failed to parse; an empty JSON array is
     * not null, so it is passed to the list parser.
     */
    @Nonnull
    public final Optional<ImmutableList<MatureContentEvent>> matureContentEvents;

    @SuppressWarnings("javadoc")
    public MatureContentElement(@Nonnull final Builder builder) {
        // fromNullable maps the builder's null to absent, so readers check isPresent() rather than
        // testing for null.
        this.matureContentEvents = Optional.fromNullable(builder.matureContentEvents);
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        else if (!(object instanceof MatureContentElement)) {
            return false;
        }

        final MatureContentElement rhs = (MatureContentElement) object;

        // Null-safe comparison of the Optionals, so two absent lists are equal.
        return!Objects.equal(matureContentEvents, rhs.matureContentEvents) ? false : true;
    }

    @Override
    public int hashCode() {
        // Uses the one field that equals compares, keeping hashCode consistent with equals.
        return Arrays.hashCode(new Object[]{matureContentEvents});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("matureContentEvents", matureContentEvents);
        return helper.toString();
    }

    /**
     * Parses a MatureContentElement from a JsonParser or a JsonNode.
     */
    public static class Parser extends JacksonJsonParserBase<MatureContentElement> {

        
        @Nonnull
        private final ListParser<MatureContentEvent> mMatureContentEventListParser;
        

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super( objectMapper );

            // Each list element is parsed by a MatureContentEvent.Parser that shares this
            // objectMapper; both are built once and reused.
            mMatureContentEventListParser = ListParser.newParser(new MatureContentEvent.Parser(objectMapper));
        }

        @Nonnull
        private MatureContentElement parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
        	// Non-object input is refused here, before any key is read.
        	JsonParsingUtils.throwIfNotObject(root, "MatureContentElement");

            final Builder builder = new Builder();
            final Iterator<String> rootIter = root.fieldNames();
            while (rootIter.hasNext()) {
                final String key = rootIter.next();
                // The whole tree is already in memory, so unknown keys are ignored without any
                // skipping.
                final JsonNode value = root.get(key);
                try {
                    switch (key) {
                        
                        case "matureContentEvents":
                        	// An explicit JSON null stores null and ends up as absent, the same as
                        	// a missing key.
                        	builder.matureContentEvents = value.isNull()  ? null : 
                    				mMatureContentEventListParser.parse(value);
                        	
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // Because the catch is inside the loop, a contract failure is reported and the
                    // field left null while the remaining keys are still visited; an IOException
                    // propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, key + " failed to parse when parsing MatureContentElement so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new MatureContentElement( builder );
        }

        @Nonnull
        @Override
        public MatureContentElement parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // endTrace in finally guarantees the trace handle is closed even if parsing throws.
            final Object traceHandle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("MatureContentElement:Parse");
            try {
            	 return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceHandle);
            }
        }

        @Nonnull
        @Override
        public MatureContentElement parse(final JsonNode node) throws IOException, JsonContractException {
            final Object traceHandle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("MatureContentElement:ParseTree");
            try {
            	 return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceHandle);
            }
        }
        
      @Nonnull  
        private MatureContentElement parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            MatureContentElement.Builder builder = new MatureContentElement.Builder();

            // Precondition: the current token must be START_OBJECT, so the caller has to advance
            // the parser onto the object first.
            com.amazon.avod.util.json.JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Advances one token per pass while JsonValidator.isInsideObject accepts it.
            while (com.amazon.avod.util.json.JsonValidator.isInsideObject(parser.nextToken())) {
                com.fasterxml.jackson.core.JsonToken t = parser.getCurrentToken();
                switch (t) {
                    case FIELD_NAME:
                        String fieldName = parser.getCurrentName();
                        // Steps onto the value so that the null check and the list parser start at
                        // the value token.
                        parser.nextToken();
                        t = parser.getCurrentToken();
                        try {
                            switch (fieldName) {
                            
                            case "matureContentEvents":
                            	// A repeated key overwrites the earlier list, so the last
                            	// occurrence wins.
                            	builder.matureContentEvents = t == com.fasterxml.jackson.core.JsonToken.VALUE_NULL  ? null : 
                        				mMatureContentEventListParser.parse(parser);
                        	
                            break;
                            default:
                                // skipChildren consumes a nested object or array of an unknown key
                                // so the loop resumes at the next field, not inside that value.
                                parser.skipChildren();
                                break;
                            }
                        } catch (JsonContractException ex) {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing MatureContentElement so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                }
            }
            return new MatureContentElement(builder);
        }
    }

    @SuppressWarnings("checkstyle:hiddenfield")
    public static class Builder {
        
        /**
         * Null means not provided; the constructor turns it into Optional.absent().
         */
        @Nullable
        public ImmutableList<MatureContentEvent> matureContentEvents;

        
    }
}
