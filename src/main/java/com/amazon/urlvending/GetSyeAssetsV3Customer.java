/*
 * Holds the customer details of a response (geo token, IP address and identity context, each
 * optional) and parses them from JSON tokens or from a tree. Both paths collect values into a
 * mutable Builder and pass it to the private constructor, which wraps every nullable string in
 * Optional. Each public parse method opens a trace on the ServiceTypesProxy singleton and closes
 * it in finally around the matching parseInternal. All three fields are nullable strings, so a
 * JSON null just leaves that field absent, while a value the string parser rejects is reported to
 * the proxy and parsing continues with the next key.
 */
package com.amazon.urlvending;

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

public class GetSyeAssetsV3Customer {
    /**
     * Like the two fields below, absent unless the JSON supplied a non-null value that parsed; a
     * missing key, a null or a rejected value all leave the builder field null.
     */
    public final Optional<String> geoToken;
    public final Optional<String> ipAddress;
    public final Optional<String> identityContext;

    private GetSyeAssetsV3Customer(Builder builder) {
        this.geoToken = Optional.fromNullable(builder.geoToken);
        this.ipAddress = Optional.fromNullable(builder.ipAddress);
        this.identityContext = Optional.fromNullable(builder.identityContext);
    }

    /**
     * Equal when all three Optionals are pairwise equal, so an absent field only matches another
     * absent field.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetSyeAssetsV3Customer)) {
            return false;
        }
        GetSyeAssetsV3Customer other = (GetSyeAssetsV3Customer) obj;
        if (Objects.equal(this.geoToken, other.geoToken) && Objects.equal(this.ipAddress, other.ipAddress) &&
                Objects.equal(this.identityContext, other.identityContext)) {
            return true;
        }
        return false;
    }

    /**
     * Hashes the same three fields that equals compares, keeping the two consistent.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.geoToken, this.ipAddress, this.identityContext});
    }

    public String toString() {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("geoToken", this.geoToken);
        toStringHelper.add("ipAddress", this.ipAddress);
        toStringHelper.add("identityContext", this.identityContext);
        return toStringHelper.toString();
    }

    /**
     * Mutable holder filled during parsing; a repeated key overwrites the earlier value, so the
     * last occurrence wins.
     */
    public static class Builder {
        public String geoToken;
        public String ipAddress;
        public String identityContext;
    }

    public static class Parser extends JacksonJsonParserBase<GetSyeAssetsV3Customer> {
        /**
         * Set in the constructor to the same StringParser instance as mStringParser, so IP
         * addresses are parsed exactly like the other strings.
         */
        private final SimpleParsers.StringParser mIpAddressParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;
            this.mStringParser = stringParser;
            this.mIpAddressParser = stringParser;
        }

        /**
         * Tree entry point; the trace is ended in finally so it closes even when parsing throws.
         */
        public GetSyeAssetsV3Customer parse(JsonNode source) throws IOException, JsonContractException {
            GetSyeAssetsV3Customer result;
            Object eventHolder =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetSyeAssetsV3Customer:ParseTree");
            try {
                result = parseInternal(source);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(eventHolder);
            }
            return result;
        }

        /**
         * Streaming entry point, traced under its own name; the parser must already be on the
         * object's START_OBJECT token.
         */
        public GetSyeAssetsV3Customer parse(JsonParser jsonParser) throws IOException,
                                                                           JsonParseException,
                                                                           JsonContractException {
            GetSyeAssetsV3Customer result;
            Object eventHolder =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetSyeAssetsV3Customer:Parse");
            try {
                result = parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(eventHolder);
            }
            return result;
        }

        private GetSyeAssetsV3Customer parseInternal(JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Stops at once unless positioned on START_OBJECT, so the caller must have advanced
            // onto the object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                // One pass per token; on a field name the value token is read too, so each pass
                // handles one whole key and value pair.
                JsonToken token = parser.nextToken();
                // When JsonValidator reports the token is outside the object, the builder's
                // current contents become the result.
                if (!JsonValidator.isInsideObject(token)) {
                    return new GetSyeAssetsV3Customer(builder);
                }
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    JsonToken fieldValueToken = parser.getCurrentToken();
                    try {
                        // Map the field name to its index; unknown fields stay -1
                        int fieldIndex = -1;
                        int hashCode = fieldName.hashCode();
                        // Nested checks compare the hash with each known constant in turn and only
                        // a match leads to equals, which guards against colliding names; a key
                        // matching none of the three keeps -1 and is skipped.
                        if (hashCode != 197700369) {
                            if (hashCode != 1634032845) {
                                if (hashCode == 1823221032 && fieldName.equals("geoToken")) {
                                    fieldIndex = 0;
                                }
                            } else if (fieldName.equals("ipAddress")) {
                                fieldIndex = 1;
                            }
                        } else if (fieldName.equals("identityContext")) {
                            fieldIndex = 2;
                        }
                        if (fieldIndex == 0) {
                            builder.geoToken =
                                    fieldValueToken == JsonToken.VALUE_NULL ? null
                                                                            : this.mStringParser.parse(
                                                                                    parser);
                        } else if (fieldIndex == 1) {
                            // Uses mIpAddressParser, which is the same instance as mStringParser,
                            // so the outcome matches the other two string fields.
                            builder.ipAddress =
                                    fieldValueToken == JsonToken.VALUE_NULL ? null
                                                                            : this.mIpAddressParser
                                                                                    .parse(parser);
                        } else if (fieldIndex == 2) {
                            builder.identityContext =
                                    fieldValueToken == JsonToken.VALUE_NULL ? null
                                                                            : this.mStringParser.parse(
                                                                                    parser);
                        } else {
                            // skipChildren consumes a whole object or array value of an unknown
                            // key, so the next token read is the following key rather than
                            // something nested.
                            parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                                fieldName
                                        + " failed to parse when parsing GetSyeAssetsV3Customer so we may drop this from the response "
                                        + "(if field was required). Will try to continue parsing.");
                    }
                }
            }
        }

        private GetSyeAssetsV3Customer parseInternal(JsonNode node)
                throws IOException, JsonContractException {
            // Rejects a non-object node before any field is looked at.
            JsonParsingUtils.throwIfNotObject(node, "GetSyeAssetsV3Customer");
            Builder builder = new Builder();
            Iterator<String> it = node.fieldNames();
            // Iterates the tree's keys; nothing is consumed, so keys outside the three known ones
            // are ignored without skipping.
            while (it.hasNext()) {
                String fieldName = it.next();
                JsonNode value = node.get(fieldName);
                try {
                    // Map the field name to its index; unknown fields stay -1
                    int fieldIndex = -1;
                    int hashCode = fieldName.hashCode();
                    // Same hash-then-equals mapping as the streaming path; both must be kept in
                    // step when a field is added.
                    if (hashCode != 197700369) {
                        if (hashCode != 1634032845) {
                            if (hashCode == 1823221032 && fieldName.equals("geoToken")) {
                                fieldIndex = 0;
                            }
                        } else if (fieldName.equals("ipAddress")) {
                            fieldIndex = 1;
                        }
                    } else if (fieldName.equals("identityContext")) {
                        fieldIndex = 2;
                    }
                    if (fieldIndex == 0) {
                        builder.geoToken =
                                value.isNull() ? null : this.mStringParser.parse(value);
                    } else if (fieldIndex == 1) {
                        builder.ipAddress =
                                value.isNull() ? null : this.mIpAddressParser.parse(value);
                    } else if (fieldIndex == 2) {
                        builder.identityContext =
                                value.isNull() ? null : this.mStringParser.parse(value);
                    }
                } catch (JsonContractException e) {
                    // Logged and swallowed like in the streaming path, leaving the failed field
                    // null so its Optional is absent.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName
                                    + " failed to parse when parsing GetSyeAssetsV3Customer so we may drop this from the response "
                                    + "(if field was required). Will try to continue parsing.");
                }
            }
            // Reached after every key is visited; an empty object gives all three fields absent.
            return new GetSyeAssetsV3Customer(builder);
        }
    }
}
