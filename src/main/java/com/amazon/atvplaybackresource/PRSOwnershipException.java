/*
 * An exception type with no fields of its own: its downstreamReason, errorCode, type and message
 * live in the PRSRightsAndPoliciesException state it extends. The nested Parser turns JSON, from a
 * streaming JsonParser or a JsonNode tree, into a Builder and then a built instance. Both parse
 * entry points open a trace, delegate to parseInternal, and end the trace in a finally block. A
 * field whose value breaks its contract is reported and left unset while the other fields are
 * still read.
 */
package com.amazon.atvplaybackresource;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * This represents ownership errors thrown by PlaybackResources
 */
public class PRSOwnershipException extends PRSRightsAndPoliciesException {

    /**
     * Private, so instances come only from Builder.build(), which passes the builder to the
     * superclass.
     */
    private PRSOwnershipException(@Nonnull final Builder builder) {
        super(builder);
    }

    /**
     * A {@code Builder} object for constructing instances of {@code PRSOwnershipException} objects. {@link PRSOwnershipException} objects can only
     * be instantiated by invoking {@link #build()} on an instance of this {@code Builder} object.
     */
    public static class Builder extends PRSRightsAndPoliciesException.Builder {

        /**
         * Returns a new instance per call, reflecting the builder's fields as set by the parser.
         */
        public PRSOwnershipException build() {
            return new PRSOwnershipException(this);
        }
    }

    /**
     * Parses a {@code JsonParser} or {@code JsonNode} representation of {@code PRSOwnershipException} into an instance of {@code PRSOwnershipException}
     */
    public static class Parser extends JacksonJsonParserBase<PRSOwnershipException> {
        /**
         * One string parser serves downstreamReason, errorCode and type.
         */
        private final SimpleParsers.StringParser mstringTargetParser;
        /**
         * Same object as mstringTargetParser, so message parsing matches the other string fields.
         */
        private final SimpleParsers.StringParser merrorMessageParser;
        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
            merrorMessageParser = mstringTargetParser;
        }

        /**
         * The trace opened here is closed in finally, even when parsing throws.
         */
        @Override
        public PRSOwnershipException parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object methodTraceHandle = instance.beginTrace("PRSOwnershipException:Parse");
            try {	
				return parseInternal(parser);
            }  
            finally {
                instance.endTrace(methodTraceHandle);
            }
        }
        /**
         * Tree-based entry point, traced under ":ParseTree" to separate it from the streaming
         * path.
         */
        @Override
        public PRSOwnershipException parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object methodTraceHandle = instance.beginTrace("PRSOwnershipException:ParseTree");
            try {
				return parseInternal(node);
			} finally {
                instance.endTrace(methodTraceHandle);
            }
        }

        private PRSOwnershipException parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Throws for a non-object node before a builder is created.
            JsonParsingUtils.throwIfNotObject(node, "PRSOwnershipException");

            final Builder builder = new Builder();

            final Iterator<String> iter = node.fieldNames();

            while (iter.hasNext()) {
                final String fieldName = iter.next();
                // Each name from the iterator is looked up to fetch its value node.
                final JsonNode fieldNode = node.get(fieldName); 
                try {
	                // Unknown names hit no case and are ignored.
	                switch (fieldName) {
	                    /*downstreamReason*/
	                    case "downstreamReason" : {
	                        // A null node gives a null field; any other value must pass the string
	                        // parser. For {"type":"X","other":1}, type is "X" and other is
	                        // ignored.
	                        builder.downstreamReason = fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode);
	                        break;
	                    }
	                    /*errorCode*/
	                    case "errorCode" : {
	                        builder.errorCode = fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode);
	                        break;
	                    }
	                    /*type*/
	                    case "type" : {
	                        builder.type = fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode);
	                        break;
	                    }
	                    /*message*/
	                    case "message" : {
	                        builder.message = fieldNode.isNull() ? null : merrorMessageParser.parse(fieldNode);
	                        break;
	                    }
	                }
                } catch (JsonContractException e) {
                    final String message = fieldName + " failed to parse when parsing PRSOwnershipException"
                        + " so we may drop this from the response (if field was required). Will try to continue parsing.";
                    ServiceTypesProxy s = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    s.exception(e, message);
                }
            }
            return builder.build();
        }
        
        private PRSOwnershipException parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the parser must already sit on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Reads tokens until JsonValidator.isInsideObject no longer accepts the current one.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Advances past the name so the null test and parser see the value.
                    parser.nextToken();
                    final JsonToken token = parser.getCurrentToken();
                    try {
	                    switch (fieldName) {
	                        /*downstreamReason*/
	                        case "downstreamReason" : {
	                             // VALUE_NULL yields null without invoking the string parser.
	                             builder.downstreamReason = token == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
	                            break;
	                        }
	                        /*errorCode*/
	                        case "errorCode" : {
	                             builder.errorCode = token == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
	                            break;
	                        }
	                        /*type*/
	                        case "type" : {
	                             builder.type = token == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
	                            break;
	                        }
	                        /*message*/
	                        case "message" : {
	                             builder.message = token == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(parser);
	                            break;
	                        }
	                        default: {
	                            // Skips a whole nested object or array under an unknown name, so
	                            // its inner tokens are not taken as fields here; scalars need no
	                            // skipping.
	                            parser.skipChildren();
	                            break;
	                        }
	                    }
                    } catch (JsonContractException e) {
                        final String message = fieldName + " failed to parse when parsing PRSOwnershipException"
                            + " so we may drop this from the response (if field was required). Will try to continue parsing.";
                        ServiceTypesProxy s = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        s.exception(e, message);
                    }
                }
            }
            // Builds even when nothing was set; {} gives an instance with the builder defaults.
            return builder.build();
        }
    }

    /**
     * Identity shortcut, then a type check, then equality purely by superclass state.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PRSOwnershipException)) {
            return false;
        }
        final PRSOwnershipException other = (PRSOwnershipException) o;
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Yields 31 + super.hashCode(); for example, a superclass hash of -31 gives 0.
        return Arrays.hashCode(new Object[] {super.hashCode()});
    }

    @Override
    public String toString() {
        // Prints only "PRSOwnershipException{}", since no fields are added to the helper.
        return MoreObjects.toStringHelper(this).toString();
    }
}
