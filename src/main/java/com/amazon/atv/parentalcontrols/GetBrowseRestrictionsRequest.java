/*
 * Models a parental-controls browse-restrictions request as an immutable value and builds it from
 * JSON. The nested Parser reads either a Jackson JsonNode tree or a streaming JsonParser. In both
 * cases it fills a mutable Builder field by field, checks the required fields, then hands the
 * Builder to the package-private constructor, which copies the values and rejects a null type.
 * Fields inherited from CustomerClientRequest (customerId, identityContext, marketplaceId, client)
 * travel through the same Builder and are passed on with super(builder). A JsonContractException
 * on one field is reported through ServiceTypesProxy and parsing moves on to the next field, so a
 * rejected value ends up as null or false in the Builder instead of stopping the loop.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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

public class GetBrowseRestrictionsRequest extends CustomerClientRequest {
    /**
     * A primitive, so it can never be null. When the JSON omits it or its value is rejected during
     * parsing, it keeps the Builder's default of false.
     */
    public final boolean kidFriendly;

    /**
     * Non-null once constructed, because the constructor checks it before assigning it.
     */
    public final com.amazon.atv.parentalcontrols.BrowseType type;

    /**
     * Follows the same rules as kidFriendly: a primitive that stays false when absent or rejected.
     */
    public final boolean onlyAllowedRatings;

    /**
     * Package-private, so instances come from a filled Builder, normally through Parser.
     * super(builder) runs first so the inherited fields are set before this class's own. A null
     * type makes Preconditions.checkNotNull throw NullPointerException, while the two booleans are
     * copied as they are.
     */
    GetBrowseRestrictionsRequest(Builder builder) {
        super(builder);
        this.kidFriendly = builder.kidFriendly;
        com.amazon.atv.parentalcontrols.BrowseType typeLocal = builder.type;
        Preconditions.checkNotNull(typeLocal, "Unexpected null field: type");
        this.type = typeLocal;
        this.onlyAllowedRatings = builder.onlyAllowedRatings;
    }

    /**
     * The instanceof test also accepts subclasses. Equality needs the superclass comparison plus
     * all three local fields to match, and the booleans are autoboxed for Objects.equal, which
     * compares them by value.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof GetBrowseRestrictionsRequest)) {
            return false;
        }

        final GetBrowseRestrictionsRequest rhs = (GetBrowseRestrictionsRequest)other;
        return super.equals(other)
            && Objects.equal(kidFriendly, rhs.kidFriendly)
            && Objects.equal(type, rhs.type)
            && Objects.equal(onlyAllowedRatings, rhs.onlyAllowedRatings);
    }

    /**
     * Mixes super.hashCode() with the same three fields that equals compares, so equal requests
     * produce equal hashes. The booleans are boxed into the Object array.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
            super.hashCode(),
            kidFriendly,
            type,
            onlyAllowedRatings
        });
    }

    /**
     * Prints only the three fields declared here, giving output shaped like
     * GetBrowseRestrictionsRequest{kidFriendly=true, type=..., onlyAllowedRatings=false}.
     * Inherited values such as customerId or client are not added.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringBuilder = MoreObjects.toStringHelper(this);
        stringBuilder.add("kidFriendly", kidFriendly);
        stringBuilder.add("type", type);
        stringBuilder.add("onlyAllowedRatings", onlyAllowedRatings);
        return stringBuilder.toString();
    }

    /**
     * Parser for the GetBrowseRestrictionsRequest object
     */
    public static class Parser extends JacksonJsonParserBase<GetBrowseRestrictionsRequest> {
        private final com.amazon.atv.parentalcontrols.Client.Parser mClientParser;
        private final SimpleParsers.StringParser midentityContextParser;
        private final SimpleParsers.StringParser mlegacyCustomerIdParser;
        private final SimpleParsers.StringParser mmarketplaceIdParser;
        private final EnumParser<com.amazon.atv.parentalcontrols.BrowseType> mbrowseTypeParser;

        /**
         * The three string fields share the single StringParser.INSTANCE. The client parser is
         * built with the same ObjectMapper passed in here, and the enum parser is bound to
         * BrowseType.
         */
        public Parser(final ObjectMapper om) {
            super(om);
            mClientParser = new com.amazon.atv.parentalcontrols.Client.Parser(om);
            midentityContextParser = SimpleParsers.StringParser.INSTANCE;
            mlegacyCustomerIdParser = SimpleParsers.StringParser.INSTANCE;
            mmarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
            mbrowseTypeParser = new EnumParser<>(com.amazon.atv.parentalcontrols.BrowseType.class);
        }

        /**
         * Streaming entry point. It wraps parseInternal in a trace named for this type, and the
         * finally block ends the trace whether parsing returns or throws.
         */
        @Override
        public GetBrowseRestrictionsRequest parse(final JsonParser parser) throws IOException, JsonParseException,
                                                                                  JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceObject = serviceTypesProxy.beginTrace("GetBrowseRestrictionsRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceObject);
            }
        }

        /**
         * Tree entry point, traced under its own name so tree and streaming parses can be told
         * apart. endTrace runs in finally on both success and exception.
         */
        @Override
        public GetBrowseRestrictionsRequest parse(final JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceObject = serviceTypesProxy.beginTrace("GetBrowseRestrictionsRequest:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                serviceTypesProxy.endTrace(traceObject);
            }
        }

        /**
         * Walks every field of an already-built JSON object. Unknown names match no case and are
         * ignored, because this switch has no default branch and nothing in a tree has to be
         * skipped. For the nullable fields a JSON null sets the Builder value to null; for the two
         * booleans a JSON null raises JsonContractException instead.
         */
        private GetBrowseRestrictionsRequest parseInternal(final JsonNode root) throws IOException,
                                                                                       JsonContractException {
            // Rejects a root that is not an object, such as an array or a scalar, before any field
            // is read.
            JsonParsingUtils.throwIfNotObject(root, "GetBrowseRestrictionsRequest");
            final Builder requestBuilder = new Builder();

            for (final Iterator<String> i = root.fieldNames(); i.hasNext();) {
                final String fieldName = i.next();
                final JsonNode fieldnode = root.get(fieldName);

                // The try covers one field at a time. A JsonContractException from any value
                // parser is logged in the catch below, and the loop continues with the next name,
                // leaving this Builder field at its earlier value.
                try {
                    switch (fieldName) {
                        case "customerId":
                            if (fieldnode.isNull()) {
                                requestBuilder.customerId = null;
                            } else {
                                requestBuilder.customerId = mlegacyCustomerIdParser.parse(fieldnode);
                            }
                            break;
                        case "identityContext":
                            if (fieldnode.isNull()) {
                                requestBuilder.identityContext = null;
                            } else {
                                requestBuilder.identityContext = midentityContextParser.parse(fieldnode);
                            }
                            break;
                        case "marketplaceId":
                            if (fieldnode.isNull()) {
                                requestBuilder.marketplaceId = null;
                            } else {
                                requestBuilder.marketplaceId = mmarketplaceIdParser.parse(fieldnode);
                            }
                            break;
                        case "client":
                            if (fieldnode.isNull()) {
                                requestBuilder.client = null;
                            } else {
                                requestBuilder.client = mClientParser.parse(fieldnode);
                            }
                            break;
                        // Example: {"kidFriendly": null} throws here, the catch below logs it, and
                        // kidFriendly stays false.
                        case "kidFriendly":
                            if (fieldnode.isNull()) {
                                throw new JsonContractException("primitive field kidFriendly can't be null");
                            } else {
                                requestBuilder.kidFriendly = SimpleParsers.parsePrimitiveBoolean(fieldnode);
                            }
                            break;
                        case "type":
                            if (fieldnode.isNull()) {
                                requestBuilder.type = null;
                            } else {
                                requestBuilder.type = mbrowseTypeParser.parse(fieldnode);
                            }
                            break;
                        case "onlyAllowedRatings":
                            if (fieldnode.isNull()) {
                                throw new JsonContractException("primitive field onlyAllowedRatings can't be null");
                            } else {
                                requestBuilder.onlyAllowedRatings = SimpleParsers.parsePrimitiveBoolean(fieldnode);
                            }
                            break;
                    }
                } catch (JsonContractException e) {
                    // Only JsonContractException is caught, so an IOException thrown while reading
                    // a field still leaves the method.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.
                                                          exception(e, fieldName + " failed to parse when parsing "
                                                                           + "GetBrowseRestrictionsRequest so we may"
                                                                           + " drop this from the response (if field "
                                                                           + "was required). " + "Will try to "
                                                                           + "continue parsing.");
                }
            }

            // These checks run after all fields are read, so the order of keys in the JSON does
            // not matter. customerId and identityContext are not checked and may stay null. The
            // two booleans arrive boxed and hold false when they were absent.
            JsonParsingUtils.checkNotNull(requestBuilder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(requestBuilder.client, this, "client");
            JsonParsingUtils.checkNotNull(requestBuilder.kidFriendly, this, "kidFriendly");
            JsonParsingUtils.checkNotNull(requestBuilder.type, this, "type");
            JsonParsingUtils.checkNotNull(requestBuilder.onlyAllowedRatings, this, "onlyAllowedRatings");
            return new GetBrowseRestrictionsRequest(requestBuilder);
        }

        /**
         * Streaming version of the same contract. The parser must already sit on START_OBJECT when
         * this is called. Each pass of the loop then handles one name/value pair while
         * JsonValidator.isInsideObject accepts the next token.
         */
        private GetBrowseRestrictionsRequest parseInternal(final JsonParser parser) throws IOException,
                                                                                           JsonParseException,
                                                                                           JsonContractException {
            final Builder requestBuilder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Passes over any token that is not a field name. After a value has been consumed,
                // the next token read here is either the following FIELD_NAME or the token that
                // ends the object.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Steps from the name onto its value, so that valueToken and each value parser
                // start on the value itself.
                parser.nextToken();
                final JsonToken valueToken = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "customerId":
                            if (valueToken == JsonToken.VALUE_NULL) {
                                requestBuilder.customerId = null;
                            } else {
                                requestBuilder.customerId = mlegacyCustomerIdParser.parse(parser);
                            }
                            break;
                        case "identityContext":
                            if (valueToken == JsonToken.VALUE_NULL) {
                                requestBuilder.identityContext = null;
                            } else {
                                requestBuilder.identityContext = midentityContextParser.parse(parser);
                            }
                            break;
                        case "marketplaceId":
                            if (valueToken == JsonToken.VALUE_NULL) {
                                requestBuilder.marketplaceId = null;
                            } else {
                                requestBuilder.marketplaceId = mmarketplaceIdParser.parse(parser);
                            }
                            break;
                        case "client":
                            if (valueToken == JsonToken.VALUE_NULL) {
                                requestBuilder.client = null;
                            } else {
                                requestBuilder.client = mClientParser.parse(parser);
                            }
                            break;
                        case "kidFriendly":
                            // As in the tree path, a null boolean is rejected here, then logged,
                            // and the field is left at false.
                            if (valueToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field kidFriendly can't be null");
                            } else {
                                requestBuilder.kidFriendly = SimpleParsers.parsePrimitiveBoolean(parser);
                            }
                            break;
                        case "type":
                            if (valueToken == JsonToken.VALUE_NULL) {
                                requestBuilder.type = null;
                            } else {
                                requestBuilder.type = mbrowseTypeParser.parse(parser);
                            }
                            break;
                        case "onlyAllowedRatings":
                            if (valueToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field onlyAllowedRatings can't be null");
                            } else {
                                requestBuilder.onlyAllowedRatings = SimpleParsers.parsePrimitiveBoolean(parser);
                            }
                            break;
                        // Unknown fields have to be consumed here. skipChildren jumps over an
                        // object or array value, for example "extra": {"a": [1, 2]}, to its
                        // closing token, so the next nextToken lands on the following field. For a
                        // scalar value it leaves the parser where it is.
                        default:
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // Logs and continues in the same way as the tree path.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.
                                                          exception(e, fieldName + " failed to parse when parsing "
                                                                           + "GetBrowseRestrictionsRequest so we may"
                                                                           + " drop this from the response (if field "
                                                                           + "was required). " + "Will try to "
                                                                           + "continue parsing.");
                }
            }

            // Checks the same required set as the tree path. type is checked here and again in the
            // constructor.
            JsonParsingUtils.checkNotNull(requestBuilder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(requestBuilder.client, this, "client");
            JsonParsingUtils.checkNotNull(requestBuilder.kidFriendly, this, "kidFriendly");
            JsonParsingUtils.checkNotNull(requestBuilder.type, this, "type");
            JsonParsingUtils.checkNotNull(requestBuilder.onlyAllowedRatings, this, "onlyAllowedRatings");
            return new GetBrowseRestrictionsRequest(requestBuilder);
        }
    }

    /**
     * Mutable holder that Parser writes to directly. The booleans default to false and type to
     * null, so type must be set before the Builder reaches the constructor, or construction
     * throws.
     */
    public static class Builder extends CustomerClientRequest.Builder {
        public boolean kidFriendly;
        public com.amazon.atv.parentalcontrols.BrowseType type;
        public boolean onlyAllowedRatings;

        public Builder() {
        }
    }
}
