/*
 * Parses a JSON request object into an immutable value with four required fields and one optional
 * scope. The nested Parser works from either a Jackson streaming parser or a JsonNode tree,
 * filling a mutable Builder key by key. A key whose value fails with JsonContractException is
 * reported through ServiceTypesProxy and skipped. After the scan, JsonParsingUtils.checkNotNull is
 * run on requestId, clientId, preferenceKeyList and featureName. The private constructor then
 * repeats those four checks with Guava Preconditions and wraps scope in an Optional. Each parse
 * entry point runs inside a ServiceTypesProxy trace that is closed in finally.
 */
package com.amazon.atv.featureconfig;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Immutable request: requestId, clientId, preferenceKeyList and featureName are never null once
 * built, and scope is the only optional field.
 */
public class GetCustomerPreferenceRequest {

    @Nonnull
    public final String requestId;

    @Nonnull
    public final String clientId;

    public final Optional<Scope> scope;

    @Nonnull
    public final ImmutableList<String> preferenceKeyList;

    @Nonnull
    public final String featureName;

    /**
     * Any of the four required Builder fields left null makes Preconditions.checkNotNull throw
     * NullPointerException with the quoted message, so no half-filled instance can exist.
     */
    private GetCustomerPreferenceRequest(final Builder builder) {
        this.requestId = Preconditions.checkNotNull(builder.requestId, "Unexpected null field: requestId");
        this.clientId = Preconditions.checkNotNull(builder.clientId, "Unexpected null field: clientId");
        // Scope alone is allowed to be missing; a null Builder value becomes Optional.absent().
        this.scope = Optional.fromNullable(builder.scope);
        this.preferenceKeyList = Preconditions.checkNotNull(builder.preferenceKeyList, "Unexpected null field: preferenceKeyList");
        this.featureName = Preconditions.checkNotNull(builder.featureName, "Unexpected null field: featureName");
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GetCustomerPreferenceRequest)) {
            return false;
        }
        GetCustomerPreferenceRequest other = (GetCustomerPreferenceRequest) o;
        // Compares all five fields; the Optional scope counts as equal when both are absent.
        return Objects.equal(requestId, other.requestId)
                && Objects.equal(clientId, other.clientId)
                && Objects.equal(scope, other.scope)
                && Objects.equal(preferenceKeyList, other.preferenceKeyList)
                && Objects.equal(featureName, other.featureName);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, in the same order.
        return Arrays.hashCode(new Object[]{requestId, clientId, scope, preferenceKeyList, featureName});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("clientId", clientId)
                .add("scope", scope)
                .add("preferenceKeyList", preferenceKeyList)
                .add("featureName", featureName)
                .toString();
    }

    public static class Parser extends JacksonJsonParserBase<GetCustomerPreferenceRequest> {


        private final SimpleParsers.StringParser mrequestIdParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mclientIdParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Maps the "scope" value onto a Scope constant through EnumParser.
         */
        private final EnumParser<Scope> mScopeParser = new EnumParser<>(Scope.class);

        /**
         * Parses a JSON array whose elements are each read as a string; an empty array [] still
         * counts as present for the required-field check.
         */
        private final ListParser<String> mpreferenceKeyListParser = ListParser.newParser(
                SimpleParsers.StringParser.INSTANCE);

        private final SimpleParsers.StringParser mfeatureNameParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * Tree path: checks the node is an object, reads the five known keys into the Builder, and
         * ignores any other key.
         */
        private GetCustomerPreferenceRequest parseInternal(@Nonnull final JsonNode jsonObject)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonObject, "GetCustomerPreferenceRequest");
            final Builder builder = new Builder();

            // Inspect properties of object
            final Iterator<String> iterator = jsonObject.fieldNames();
            while (iterator.hasNext()) {
                final String property = iterator.next();
                final JsonNode node = jsonObject.get(property);
                try {
                    switch(property) {
                    case "requestId":
                        builder.requestId = node.isNull() ? null : mrequestIdParser.parse(node);
                        break;
                    case "clientId":
                        builder.clientId = node.isNull() ? null : mclientIdParser.parse(node);
                        break;
                    case "scope":
                        // As with every key here, an explicit JSON null leaves the field unset,
                        // which for scope means absent and for a required field means the check
                        // after the loop will reject it.
                        builder.scope = node.isNull() ? null : mScopeParser.parse(node);
                        break;
                    case "preferenceKeyList":
                        builder.preferenceKeyList = node.isNull() ? null : mpreferenceKeyListParser.parse(node);
                        break;
                    case "featureName":
                        builder.featureName = node.isNull() ? null : mfeatureNameParser.parse(node);
                        break;
                    default:
                        break;
                    }
                } catch (final JsonContractException e) {
                    // The message says the field "may" be dropped: an optional field just stays
                    // unset, while a required one is caught by the checks after the loop.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            property
                            + " failed to parse when parsing GetCustomerPreferenceRequest"
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                }
            }

            // These four checks run after the loop and before the constructor, so a missing
            // required key is reported by JsonParsingUtils instead of ending in the constructor's
            // NullPointerException. For example,
            // {"requestId":"r","clientId":"c","preferenceKeyList":[]} has no featureName and goes
            // no further than these checks.
            JsonParsingUtils.checkNotNull(builder.requestId, this, "requestId");
            JsonParsingUtils.checkNotNull(builder.clientId, this, "clientId");
            JsonParsingUtils.checkNotNull(builder.preferenceKeyList, this, "preferenceKeyList");
            JsonParsingUtils.checkNotNull(builder.featureName, this, "featureName");

            // Reached only when all four required fields are set; scope may still be null here.
            return new GetCustomerPreferenceRequest(builder);
        }

        @Override
        @Nonnull
        public GetCustomerPreferenceRequest parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // "Parse" names the streaming trace and "ParseTree" the tree trace; the finally block
            // closes it whatever happens.
            Object trace = service.beginTrace("GetCustomerPreferenceRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                service.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public GetCustomerPreferenceRequest parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = service.beginTrace("GetCustomerPreferenceRequest:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                service.endTrace(trace);
            }
        }

        /**
         * Streaming path: the caller must position the parser on START_OBJECT, which the check
         * below enforces before the scan starts.
         */
        private GetCustomerPreferenceRequest parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Parser must be positioned at the start of an object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Scan
            JsonToken token;
            // Only FIELD_NAME tokens start a property; every other token is skipped until
            // JsonValidator.isInsideObject rejects a token and the loop ends.
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                // Skip any token that is not a field name
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String key = parser.getCurrentName();
                // Advances onto the key's value so its first token can be compared against
                // VALUE_NULL.
                parser.nextToken();
                final JsonToken valueToken = parser.getCurrentToken();

                try {
                    switch (key) {
                    case "requestId":
                        builder.requestId = (valueToken == JsonToken.VALUE_NULL) ? null : mrequestIdParser.parse(parser);
                        break;
                    case "clientId":
                        builder.clientId = (valueToken == JsonToken.VALUE_NULL) ? null : mclientIdParser.parse(parser);
                        break;
                    case "scope":
                        // A repeated key overwrites the earlier value, since each case simply
                        // reassigns its Builder field.
                        builder.scope = (valueToken == JsonToken.VALUE_NULL) ? null : mScopeParser.parse(parser);
                        break;
                    case "preferenceKeyList":
                        builder.preferenceKeyList = (valueToken == JsonToken.VALUE_NULL) ? null : mpreferenceKeyListParser.parse(parser);
                        break;
                    case "featureName":
                        builder.featureName = (valueToken == JsonToken.VALUE_NULL) ? null : mfeatureNameParser.parse(parser);
                        break;
                    default:
                        // An unrecognised key is skipped whole with skipChildren, so a nested
                        // object or array under it cannot be mistaken for the request's own keys.
                        parser.skipChildren();
                        break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            key
                            + " failed to parse when parsing GetCustomerPreferenceRequest"
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                }
            }

            // These are the same required-field checks the tree path runs; both paths must keep
            // the same set of required fields as the constructor.
            JsonParsingUtils.checkNotNull(builder.requestId, this, "requestId");
            JsonParsingUtils.checkNotNull(builder.clientId, this, "clientId");
            JsonParsingUtils.checkNotNull(builder.preferenceKeyList, this, "preferenceKeyList");
            JsonParsingUtils.checkNotNull(builder.featureName, this, "featureName");

            // For example,
            // {"requestId":"r","clientId":"c","preferenceKeyList":["k"],"featureName":"f"} reaches
            // this point with scope null, so the built request has an absent scope.
            return new GetCustomerPreferenceRequest(builder);
        }
    }

    /**
     * Mutable holder shared by both parse paths; the constructor later demands that all fields
     * except scope be set.
     */
    public static class Builder {

        public String requestId;

        public String clientId;

        public Scope scope;

        public ImmutableList<String> preferenceKeyList;

        public String featureName;

        public Builder() {
            // empty
        }
    }
}
