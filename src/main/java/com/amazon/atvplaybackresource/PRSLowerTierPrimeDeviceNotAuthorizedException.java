/*
 * An exception type that carries only the downstreamReason, errorCode, type and message state of
 * its PRSRightsAndPoliciesException superclass. Its Parser builds one from JSON, reading a
 * streaming JsonParser or a JsonNode tree into a new Builder and finishing with build(). Each
 * public parse wraps its parseInternal call in a trace that is always closed. Field-level contract
 * failures are logged and skipped rather than aborting the whole object. Equality, hashing and
 * string form rely on the superclass, as this type declares no fields.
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
 * This represents lower tier prime device not authorized errors thrown by PlaybackResources
 */
public class PRSLowerTierPrimeDeviceNotAuthorizedException extends PRSRightsAndPoliciesException {

    /**
     * Only reachable through Builder.build(); the superclass constructor copies the builder's
     * field values.
     */
    private PRSLowerTierPrimeDeviceNotAuthorizedException(@Nonnull final Builder builder) {
        super(builder);
    }

    /**
     * A {@code Builder} object for constructing instances of {@code PRSLowerTierPrimeDeviceNotAuthorizedException} objects. {@link PRSLowerTierPrimeDeviceNotAuthorizedException} objects can only
     * be instantiated by invoking {@link #build()} on an instance of this {@code Builder} object.
     */
    public static class Builder extends PRSRightsAndPoliciesException.Builder {

        /**
         * Creates a new exception on every call, from whatever the builder holds at that moment.
         * Fields the JSON never named stay at the builder's defaults.
         */
        public PRSLowerTierPrimeDeviceNotAuthorizedException build() {
            return new PRSLowerTierPrimeDeviceNotAuthorizedException(this);
        }
    }

    /**
     * Parses a {@code JsonParser} or {@code JsonNode} representation of {@code PRSLowerTierPrimeDeviceNotAuthorizedException} into an instance of {@code PRSLowerTierPrimeDeviceNotAuthorizedException}
     */
    public static class Parser extends JacksonJsonParserBase<PRSLowerTierPrimeDeviceNotAuthorizedException> {
        /**
         * Shared string parser for the downstreamReason, errorCode and type fields.
         */
        private final SimpleParsers.StringParser mstringTargetParser;
        /**
         * Points to the same instance as mstringTargetParser, so message follows identical string
         * rules.
         */
        private final SimpleParsers.StringParser merrorMessageParser;
        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
            merrorMessageParser = mstringTargetParser;
        }

        /**
         * The finally block ends the ":Parse" trace whether parseInternal returns or throws.
         */
        @Override
        public PRSLowerTierPrimeDeviceNotAuthorizedException parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object methodTraceHandle = instance.beginTrace("PRSLowerTierPrimeDeviceNotAuthorizedException:Parse");
            try {	
				return parseInternal(parser);
            }  
            finally {
                instance.endTrace(methodTraceHandle);
            }
        }
        /**
         * The ":ParseTree" trace label marks input that arrived as an already built tree.
         */
        @Override
        public PRSLowerTierPrimeDeviceNotAuthorizedException parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object methodTraceHandle = instance.beginTrace("PRSLowerTierPrimeDeviceNotAuthorizedException:ParseTree");
            try {
				return parseInternal(node);
			} finally {
                instance.endTrace(methodTraceHandle);
            }
        }

        private PRSLowerTierPrimeDeviceNotAuthorizedException parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Fails at once unless the node is a JSON object; only objects have the named fields
            // this loop reads.
            JsonParsingUtils.throwIfNotObject(node, "PRSLowerTierPrimeDeviceNotAuthorizedException");

            final Builder builder = new Builder();

            // Field names are visited in the order the node yields them, and each is looked up
            // again to get its value.
            final Iterator<String> iter = node.fieldNames();

            while (iter.hasNext()) {
                final String fieldName = iter.next();
                final JsonNode fieldNode = node.get(fieldName); 
                try {
	                // With no default branch, names other than the four below are ignored; a tree
	                // needs no skipping.
	                switch (fieldName) {
	                    /*downstreamReason*/
	                    case "downstreamReason" : {
	                        // A JSON null is stored as null directly. Any other value goes to the
	                        // string parser, which may throw JsonContractException.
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
                    final String message = fieldName + " failed to parse when parsing PRSLowerTierPrimeDeviceNotAuthorizedException"
                        + " so we may drop this from the response (if field was required). Will try to continue parsing.";
                    ServiceTypesProxy s = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    s.exception(e, message);
                }
            }
            // Builds from whatever was set, even if every field failed or none was present; {}
            // yields an instance with the builder defaults.
            return builder.build();
        }
        
        private PRSLowerTierPrimeDeviceNotAuthorizedException parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must position the parser on START_OBJECT first; otherwise this check
            // fails before anything is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Advances one token per pass until JsonValidator.isInsideObject reports the token is
            // outside this object.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Skips any token that is not a field name; values are read inside the cases.
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps onto the value so the switch reads the value token, not the name.
                    parser.nextToken();
                    final JsonToken token = parser.getCurrentToken();
                    try {
	                    switch (fieldName) {
	                        /*downstreamReason*/
	                        case "downstreamReason" : {
	                             // A VALUE_NULL token gives null without consuming anything
	                             // further; for {"downstreamReason":null,"type":"T"},
	                             // downstreamReason is null and type is "T".
	                             builder.downstreamReason = token == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
	                            break;
	                        }
	                        /*errorCode*/
	                        case "errorCode" : {
	                             // A repeated errorCode simply overwrites the earlier value, so
	                             // the last one in the stream is kept.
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
	                            // Needed so an unknown object or array value is skipped up to its
	                            // closing token; without it the loop would treat the nested names
	                            // as fields of this object. Scalar values are left as they are.
	                            parser.skipChildren();
	                            break;
	                        }
	                    }
                    } catch (JsonContractException e) {
                        final String message = fieldName + " failed to parse when parsing PRSLowerTierPrimeDeviceNotAuthorizedException"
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
     * Returns true for the same reference, false for any other type, and otherwise the superclass
     * result.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PRSLowerTierPrimeDeviceNotAuthorizedException)) {
            return false;
        }
        final PRSLowerTierPrimeDeviceNotAuthorizedException other = (PRSLowerTierPrimeDeviceNotAuthorizedException) o;
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Equals 31 + super.hashCode() because Arrays.hashCode starts at 1 and multiplies by 31
        // before adding the single element; a superclass hash of 100 gives 131.
        return Arrays.hashCode(new Object[] {super.hashCode()});
    }

    @Override
    public String toString() {
        // With no fields added, this prints "PRSLowerTierPrimeDeviceNotAuthorizedException{}" and
        // omits the inherited fields.
        return MoreObjects.toStringHelper(this).toString();
    }
}
