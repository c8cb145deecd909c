/*
 * An exception type that adds no fields of its own; its downstreamReason, errorCode, type and
 * message come from the PRSRightsAndPoliciesException builder it extends. The nested Parser fills
 * a fresh Builder from JSON, given either as a streaming JsonParser or as a JsonNode tree, and
 * then calls build() once. Both public parse methods open a trace, hand off to the matching
 * parseInternal overload, and close the trace even if parsing throws. A field that fails its
 * contract is reported and skipped, so parsing still returns an exception with the remaining
 * fields. equals, hashCode and toString add nothing beyond the superclass state.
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
 * This represents lower tier plan concurrency violation error thrown by PlaybackResources
 */
public class PRSLowerTierPlanConcurrencyException extends PRSRightsAndPoliciesException {

    /**
     * Private, so Builder.build() is the only way to create an instance; every field value is
     * taken from the builder by the superclass constructor.
     */
    private PRSLowerTierPlanConcurrencyException(@Nonnull final Builder builder) {
        super(builder);
    }

    /**
     * A {@code Builder} object for constructing instances of {@code PRSLowerTierPlanConcurrencyException} objects. {@link PRSLowerTierPlanConcurrencyException} objects can only
     * be instantiated by invoking {@link #build()} on an instance of this {@code Builder} object.
     */
    public static class Builder extends PRSRightsAndPoliciesException.Builder {

        /**
         * Each call makes a new instance from the builder's current field values. The parsers call
         * it once, after reading every field, so a field absent from the JSON keeps the builder's
         * default.
         */
        public PRSLowerTierPlanConcurrencyException build() {
            return new PRSLowerTierPlanConcurrencyException(this);
        }
    }

    /**
     * Parses a {@code JsonParser} or {@code JsonNode} representation of {@code PRSLowerTierPlanConcurrencyException} into an instance of {@code PRSLowerTierPlanConcurrencyException}
     */
    public static class Parser extends JacksonJsonParserBase<PRSLowerTierPlanConcurrencyException> {
        /**
         * Parses the downstreamReason, errorCode and type values in both parse paths.
         */
        private final SimpleParsers.StringParser mstringTargetParser;
        /**
         * Refers to the same StringParser.INSTANCE, so message is parsed just like the other
         * strings; only this assignment would change if message needed different handling.
         */
        private final SimpleParsers.StringParser merrorMessageParser;
        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
            merrorMessageParser = mstringTargetParser;
        }

        /**
         * The trace labelled ":Parse" is closed in the finally block, so an IOException or
         * JsonContractException from parseInternal still ends it.
         */
        @Override
        public PRSLowerTierPlanConcurrencyException parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object methodTraceHandle = instance.beginTrace("PRSLowerTierPlanConcurrencyException:Parse");
            try {	
				return parseInternal(parser);
            }  
            finally {
                instance.endTrace(methodTraceHandle);
            }
        }
        /**
         * Tree-input twin of the streaming parse; the ":ParseTree" label keeps the two paths apart
         * in traces.
         */
        @Override
        public PRSLowerTierPlanConcurrencyException parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object methodTraceHandle = instance.beginTrace("PRSLowerTierPlanConcurrencyException:ParseTree");
            try {
				return parseInternal(node);
			} finally {
                instance.endTrace(methodTraceHandle);
            }
        }

        private PRSLowerTierPlanConcurrencyException parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a non-object node before any builder is made, so no partial result can be
            // returned.
            JsonParsingUtils.throwIfNotObject(node, "PRSLowerTierPlanConcurrencyException");

            final Builder builder = new Builder();

            final Iterator<String> iter = node.fieldNames();

            while (iter.hasNext()) {
                final String fieldName = iter.next();
                final JsonNode fieldNode = node.get(fieldName); 
                try {
	                // There is no default branch: unknown names are ignored, and nothing needs
	                // skipping because the tree already holds every value.
	                switch (fieldName) {
	                    /*downstreamReason*/
	                    case "downstreamReason" : {
	                        // A JSON null sets the field to null without calling the string
	                        // parser. For example, {"downstreamReason":null} leaves
	                        // downstreamReason null.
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
                    final String message = fieldName + " failed to parse when parsing PRSLowerTierPlanConcurrencyException"
                        + " so we may drop this from the response (if field was required). Will try to continue parsing.";
                    ServiceTypesProxy s = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    s.exception(e, message);
                }
            }
            return builder.build();
        }
        
        private PRSLowerTierPlanConcurrencyException parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the caller must leave the parser on the START_OBJECT token of this
            // object; any other token fails here.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Each pass advances one token, and the loop ends once JsonValidator.isInsideObject
            // rejects the token.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Only name tokens are acted on. Value tokens are consumed by the case that reads
                // them.
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the field name to its value, so the null test and the string
                    // parser both see the value.
                    parser.nextToken();
                    final JsonToken token = parser.getCurrentToken();
                    try {
	                    switch (fieldName) {
	                        /*downstreamReason*/
	                        case "downstreamReason" : {
	                             builder.downstreamReason = token == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
	                            break;
	                        }
	                        /*errorCode*/
	                        case "errorCode" : {
	                             // If a name repeats in the stream, each occurrence is assigned in
	                             // turn and the last one wins.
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
	                            // For an object or array value this jumps to its matching end
	                            // token, so nested fields are not read as this object's fields;
	                            // for a scalar it does nothing. For
	                            // {"errorCode":"E1","extra":{"a":1}}, errorCode is "E1" and extra
	                            // is passed over whole.
	                            parser.skipChildren();
	                            break;
	                        }
	                    }
                    } catch (JsonContractException e) {
                        final String message = fieldName + " failed to parse when parsing PRSLowerTierPlanConcurrencyException"
                            + " so we may drop this from the response (if field was required). Will try to continue parsing.";
                        ServiceTypesProxy s = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        s.exception(e, message);
                    }
                }
            }
            return builder.build();
        }
    }

    /**
     * Equality requires the same type, then defers wholly to the superclass fields, since this
     * class adds none.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PRSLowerTierPlanConcurrencyException)) {
            return false;
        }
        final PRSLowerTierPlanConcurrencyException other = (PRSLowerTierPlanConcurrencyException) o;
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over one Integer gives 31 + super.hashCode(); a superclass hash of 5
        // gives 36, with int overflow wrapping. Objects that are equal by super.equals therefore
        // get equal hashes.
        return Arrays.hashCode(new Object[] {super.hashCode()});
    }

    @Override
    public String toString() {
        // Has no fields to add, so it prints "PRSLowerTierPlanConcurrencyException{}"; the
        // inherited errorCode, message and other fields are not shown.
        return MoreObjects.toStringHelper(this).toString();
    }
}
