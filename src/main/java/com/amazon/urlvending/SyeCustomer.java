/*
 * Models a customer as an optional identity-context string and an optional nested location, and
 * builds it from JSON. Parsing enters through the tree or the streaming parse method, each wrapped
 * in a trace segment, and fills a mutable Builder field by field. The location value is handed to
 * a SyeCustomerLocation.Parser created with the same ObjectMapper. The private constructor wraps
 * each builder field with Optional.fromNullable, so a key that is missing, JSON null or failed to
 * parse ends up absent, and the built instance compares by both fields.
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

public class SyeCustomer {

    public final Optional<String> customerIdentityContext;
    public final Optional<SyeCustomerLocation> location;

    private SyeCustomer(final Builder builder) {
        // fromNullable turns a null builder field into Optional.absent(), so the public fields
        // themselves are never null.
        customerIdentityContext = Optional.fromNullable(builder.customerIdentityContext);
        location = Optional.fromNullable(builder.location);
    }

    @Override
    public boolean equals(final Object otherObj) {
        if (otherObj == this) {
            return true;
        }
        if (!(otherObj instanceof SyeCustomer)) {
            return false;
        }
        final SyeCustomer other = (SyeCustomer)otherObj;
        // Optionals compare by content, so two customers with the same identity context and equal
        // locations are equal, and so are two customers with both fields absent.
        return Objects.equal(customerIdentityContext, other.customerIdentityContext)
            && Objects.equal(location, other.location)
            ;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal customers give equal hashes.
        return Arrays.hashCode(new Object[] { customerIdentityContext, location });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("customerIdentityContext", customerIdentityContext);
        helper.add("location", location);
        return helper.toString();
    }

    /**
     * Builder is used to construct instances of SyeCustomer.
     */
    public static class Builder {
        /**
         * Both builder fields start null and stay null unless a parse sets them; the constructor
         * reads them once.
         */
        public String customerIdentityContext;
        public SyeCustomerLocation location;
    }

    /**
     * Parser responsible for converting json into an instance of SyeCustomer.
     */
    public static class Parser extends JacksonJsonParserBase<SyeCustomer> {
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            // The location parser is built here because it needs the mapper, while the string
            // parser is a shared instance set where it is declared.
            mSyeCustomerLocationParser = new SyeCustomerLocation.Parser(mapper);
        }

        @Override
        public SyeCustomer parse(final JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy sw = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object segment = sw.beginTrace("SyeCustomer:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                sw.endTrace(segment);
            }
        }

        private SyeCustomer parseInternal(final JsonNode root) throws IOException, JsonContractException {
            // The root is checked against the type name before any field is read; fields are then
            // visited in the node's own order, and unknown names are ignored.
            JsonParsingUtils.throwIfNotObject(root, "SyeCustomer");
            final Builder builder = new Builder();

            for (Iterator<String> it = root.fieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                final JsonNode fieldNode = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "customerIdentityContext":
                            builder.customerIdentityContext =
                                    fieldNode.isNull() ? null : midentityContextParser.parse(fieldNode);
                            break;
                        case "location":
                            builder.location =
                                    fieldNode.isNull() ? null : mSyeCustomerLocationParser.parse(fieldNode);
                            break;
                        default:
                            continue;
                    }
                } catch (final JsonContractException e) {
                    // Logging instead of rethrowing keeps the other field: if parsing "location"
                    // throws a JsonContractException, a valid identity context still yields a
                    // customer whose location is absent.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SyeCustomer so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new SyeCustomer(builder);
        }

        @Override
        public SyeCustomer parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy sw = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object segment = sw.beginTrace("SyeCustomer:Parse");
            try {
                return parseInternal(jp);
            } finally {
                sw.endTrace(segment);
            }
        }

        private SyeCustomer parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave jp on this object's opening brace before the loop starts
            // advancing tokens.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // Advancing to the value here leaves a nested location on its opening brace, which
                // is the token the location parser's own start check requires.
                jp.nextToken();
                final JsonToken token = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "customerIdentityContext":
                            builder.customerIdentityContext =
                                    token == JsonToken.VALUE_NULL ? null : midentityContextParser.parse(jp);
                            break;
                        case "location":
                            builder.location =
                                    token == JsonToken.VALUE_NULL ? null : mSyeCustomerLocationParser.parse(jp);
                            break;
                        default:
                            // Skips a whole nested value under an unknown key, so its inner field
                            // names are not taken as keys of the customer.
                            jp.skipChildren();
                            continue;
                    }
                } catch (final JsonContractException e) {
                    // With a duplicate key, the later value overwrites the earlier one, and a
                    // failed later value leaves the earlier one in place.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SyeCustomer so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new SyeCustomer(builder);
        }

        /**
         * Assigned once in the constructor; it is declared after the methods but is set before any
         * parse can run.
         */
        private final SyeCustomerLocation.Parser mSyeCustomerLocationParser;
        private final SimpleParsers.StringParser midentityContextParser = SimpleParsers.StringParser.INSTANCE;
    }
}
