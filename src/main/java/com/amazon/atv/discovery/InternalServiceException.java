/*
 * Holds an optional message, an optional error code and an optional map from DebugType to lists of
 * DebugAttribute. It extends no exception type, so it is a plain value object, not something that
 * can be thrown. The nested Parser reads it from a Jackson token stream or a JsonNode tree into a
 * mutable Builder. The public constructor then wraps each Builder field in an Optional. There are
 * no required fields, so an empty JSON object yields an instance with all three fields absent.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class InternalServiceException {
    
    /**
     * Each field is absent when the JSON left it out or gave null.
     */
    public final Optional<String> message;
    /**
     * Keys are DebugType enum constants, and each maps to a list of DebugAttribute.
     */
    public final Optional<ImmutableMap<DebugType, ImmutableList<DebugAttribute>>> debugAttributes;
    public final Optional<String> errorCode;

    /**
     * Checks nothing: every Builder field may be null and simply becomes Optional.absent().
     */
    public InternalServiceException(final Builder builder) {
        this.message = Optional.fromNullable(builder.message);
        this.debugAttributes = Optional.fromNullable(builder.debugAttributes);
        this.errorCode = Optional.fromNullable(builder.errorCode);
    }

    /**
     * @return
     *      True if both objects are equal and false otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof InternalServiceException)) {
            return false;
        }
        final InternalServiceException otherInternalServiceException = (InternalServiceException) obj;
        // Compares only the three Optional fields. Two Optional.absent() values are equal, so
        // instances built from empty builders are equal.
        return Objects.equal(this.message, otherInternalServiceException.message)
                && Objects.equal(this.debugAttributes, otherInternalServiceException.debugAttributes)
                && Objects.equal(this.errorCode, otherInternalServiceException.errorCode);
    }

    /**
     * @return The hash code for the object.
     */
    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, keeping the two consistent.
        return Arrays.hashCode(new Object[] {
                this.message,
                this.debugAttributes,
                this.errorCode
        });
    }

    /**
     * @return A string representation of the object 
     *     (useful for debugging and printing out some string representation of the data stored in the object).
    */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("message", this.message)
                .add("debugAttributes", this.debugAttributes)
                .add("errorCode", this.errorCode)
                .toString();
    }

    /**
     * Parser that will parse out a InternalServiceException
     */
    public static class Parser extends JacksonJsonParserBase<InternalServiceException> {
        
        private final MapParser<DebugType, ImmutableList<DebugAttribute>> mDebugAttributesParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Constructs a parser object used to parse an InternalServiceException from JSON using Jackson.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);

            // Composes an enum key parser with a list parser of DebugAttribute. An object whose
            // keys name DebugType constants and whose values are arrays of DebugAttribute objects
            // becomes an ImmutableMap from DebugType to ImmutableList<DebugAttribute>.
            this.mDebugAttributesParser =
                    MapParser.newParser(
                            new EnumParser<>(DebugType.class),
                            ListParser.newParser(new DebugAttribute.Parser(mapper)));
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Parses the data out of the provided JsonParser.
         *
         * @return
         *     a new InternalServiceException instance with data filled in.
         */
        @Override
        public InternalServiceException parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally, whether parsing returns or throws.
            Object parseTrace = stProxy.beginTrace("InternalServiceException:Parse");

            try {
                return parseInternal(jp);
            } finally {
                stProxy.endTrace(parseTrace);
            }
        }
        
        /**
         * Parses the data out of the provided JsonNode.
         *
         * @return
         *     a new InternalServiceException instance with data filled in.
         */
        @Override
        public InternalServiceException parse(JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object parseTrace = stProxy.beginTrace("InternalServiceException:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                stProxy.endTrace(parseTrace);
            }
        }

        private InternalServiceException parseInternal(JsonNode node) throws IOException, JsonContractException {
            // Rejects any node that is not a JSON object before fields are read.
            JsonParsingUtils.throwIfNotObject(node, "InternalServiceException");

            final InternalServiceException.Builder builder = new InternalServiceException.Builder();
            Iterator<String> fieldNames = node.fieldNames();

            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = node.get(fieldName);

                // Each field is parsed in its own try, so one bad value does not stop the others.
                // Unknown names fall to default and are ignored.
                try {
                    switch (fieldName) {
                        case "message":
                            builder.message =
                                fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes =
                                fieldNode.isNull() ? null : this.mDebugAttributesParser.parse(fieldNode);
                            break;
                        case "errorCode":
                            builder.errorCode =
                                fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Reports the failed field by name. The builder keeps its previous value for
                    // that field, null unless set earlier.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing InternalServiceException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }


            // With no required-field checks, the result holds whatever parsed successfully. For
            // example, {} gives all three fields absent.
            return new InternalServiceException(builder);
        }

        private InternalServiceException parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final InternalServiceException.Builder builder = new InternalServiceException.Builder();

            // Precondition: the parser must be positioned on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (JsonToken.FIELD_NAME != jp.getCurrentToken()) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                jp.nextToken();
                // After this nextToken, token is the value's first token, used for the null
                // checks.
                JsonToken token = jp.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "message":
                            builder.message =
                                token == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jp);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes =
                                token == JsonToken.VALUE_NULL ? null : this.mDebugAttributesParser.parse(jp);
                            break;
                        case "errorCode":
                            builder.errorCode =
                                token == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jp);
                            break;
                        default:
                            // Skips a whole nested object or array of an unknown field, so its
                            // inner field names are not read as fields here. For a scalar value it
                            // does nothing.
                            jp.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    // Logs the failure by field name and continues with the next token.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing InternalServiceException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }


            return new InternalServiceException(builder);
        }
    }

    /**
     * A class used to construct an instance of the parent type.
     */
    public static class Builder {
        
        /**
         * Mutable fields the Parser fills. Any of them may be left null.
         */
        public String message;
        public ImmutableMap<DebugType, ImmutableList<DebugAttribute>> debugAttributes;
        public String errorCode;
    }
}
