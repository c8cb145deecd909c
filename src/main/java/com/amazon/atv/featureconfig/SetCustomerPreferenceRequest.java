/*
 * Holds one immutable request made of three required strings, a required string-to-string map and
 * an optional scope, and builds it from a JSON object. Both Parser entry points, one reading a
 * streaming JsonParser and one reading a JsonNode tree, fill a mutable Builder field by field and
 * then hand it to the constructor, which rejects missing required values. A field whose value
 * fails to parse is reported through the ServiceTypesProxy singleton and parsing goes on, so a bad
 * scope is dropped while a bad required field ends in a failed check after the loop. Each public
 * parse call runs inside a begin/end trace on that same singleton.
 */
package com.amazon.atv.featureconfig;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *  Request to set customer preferences
 */
public class SetCustomerPreferenceRequest {

    /**
     * Request ID
     */
    @Nonnull
    public final String requestId;

    /**
     * Feature preferences to set
     */
    @Nonnull
    public final ImmutableMap<String, String> featurePreferences;

    /**
     * Feature preferences scope
     */
    @Nonnull
    public final Optional<Scope> scope;

    /**
     * Client ID
     */
    @Nonnull
    public final String clientId;

    /**
     * Feature name
     */
    @Nonnull
    public final String featureName;


    /**
     * Builder fields are read once here; requestId, featurePreferences, clientId and featureName
     * must be non-null or Preconditions throws NullPointerException naming the field, so a Builder
     * filled by hand must set all four before construction.
     */
    public SetCustomerPreferenceRequest(@Nonnull final Builder builder) {
        this.requestId = Preconditions.checkNotNull(builder.requestId, "Unexpected null field: requestId");
        this.featurePreferences = Preconditions.checkNotNull(builder.featurePreferences, "Unexpected null field: featurePreferences");
        // Scope is the one optional field: a null builder value becomes Optional.absent() instead
        // of failing, so the field itself is never null.
        this.scope = Optional.fromNullable(builder.scope);
        this.clientId = Preconditions.checkNotNull(builder.clientId, "Unexpected null field: clientId");
        this.featureName = Preconditions.checkNotNull(builder.featureName, "Unexpected null field: featureName");
    }


    /**
     * Two requests are equal only when all five fields match, with scope compared as an Optional
     * so two absent scopes count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) { return true; }
        if (!(o instanceof SetCustomerPreferenceRequest)) { return false; }
        SetCustomerPreferenceRequest that = (SetCustomerPreferenceRequest)o;
        return Objects.equal(this.requestId, that.requestId)
                && Objects.equal(this.featurePreferences, that.featurePreferences)
                && Objects.equal(this.scope, that.scope)
                && Objects.equal(this.clientId, that.clientId)
                && Objects.equal(this.featureName, that.featureName);
    }


    /**
     * Hashes the same five fields that equals compares, so equal requests give equal hash codes.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {requestId, featurePreferences, scope, clientId, featureName});
    }


    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("featurePreferences", featurePreferences)
                .add("scope", scope)
                .add("clientId", clientId)
                .add("featureName", featureName)
                .toString();
    }


    /**
     * Mutable holder that both parsers fill; every field starts null and may stay null until the
     * constructor checks it.
     */
    public static class Builder {
        @Nullable
        public String requestId;
        @Nullable
        public ImmutableMap<String, String> featurePreferences;
        @Nullable
        public Scope scope;
        @Nullable
        public String clientId;
        @Nullable
        public String featureName;
    }


    /**
     * The field parsers below are held for the Parser's lifetime and reused for every document it
     * reads.
     */
    public static class Parser extends JacksonJsonParserBase<SetCustomerPreferenceRequest> {

        private final SimpleParsers.StringParser mrequestIdParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * featurePreferences is read as a JSON object whose keys and values are both parsed as
         * strings.
         */
        private final MapParser<String, String> mFeaturePreferencesParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
        private final EnumParser<Scope> mScopeParser = new EnumParser<>(Scope.class);
        private final SimpleParsers.StringParser mclientIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mfeatureNameParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }


        /**
         * Walks the tree's own field names, so a field absent from the JSON simply leaves its
         * builder slot null; throwIfNotObject rejects a non-object root before any field is read.
         */
        private SetCustomerPreferenceRequest parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "SetCustomerPreferenceRequest");
            final Builder builder = new Builder();
            Iterator<String> fieldIterator = tree.fieldNames();
            while (fieldIterator.hasNext()) {
                String fieldName = fieldIterator.next();
                JsonNode fieldNode = tree.get(fieldName);
                try {
                    // A JSON null is stored as null without calling a parser, which for a required
                    // field means the check after the loop fails and for scope means absent.
                    switch(fieldName) {
                        case "requestId":
                            builder.requestId = fieldNode.isNull() ? null : mrequestIdParser.parse(fieldNode);
                            break;
                        case "featurePreferences":
                            builder.featurePreferences = fieldNode.isNull() ? null : mFeaturePreferencesParser.parse(fieldNode);
                            break;
                        case "scope":
                            builder.scope = fieldNode.isNull() ? null : mScopeParser.parse(fieldNode);
                            break;
                        case "clientId":
                            builder.clientId = fieldNode.isNull() ? null : mclientIdParser.parse(fieldNode);
                            break;
                        case "featureName":
                            builder.featureName = fieldNode.isNull() ? null : mfeatureNameParser.parse(fieldNode);
                            break;
                        // Unrecognized field names are ignored; nothing needs skipping because the
                        // tree is already fully built.
                        default:
                    }
                } catch (final JsonContractException ex) {
                    // Only JsonContractException is caught per field: it is reported and the loop
                    // moves on, leaving this field's builder value as it was, while an IOException
                    // still aborts the whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing SetCustomerPreferenceRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // The required-field checks run only after every field has been read; scope has none
            // because the constructor tolerates its absence. Example:
            // {"requestId":"r","featurePreferences":{},"clientId":"c"} gets through the loop but
            // stops at the featureName check.
            JsonParsingUtils.checkNotNull(builder.requestId, this, "requestId");
            JsonParsingUtils.checkNotNull(builder.featurePreferences, this, "featurePreferences");
            JsonParsingUtils.checkNotNull(builder.clientId, this, "clientId");
            JsonParsingUtils.checkNotNull(builder.featureName, this, "featureName");
            return new SetCustomerPreferenceRequest(builder);
        }


        /**
         * Streaming entry point; the trace opened here is closed in finally, so it ends whether
         * parsing returns or throws.
         */
        @Override
        public SetCustomerPreferenceRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceHandle = proxy.beginTrace("SetCustomerPreferenceRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }


        /**
         * Tree entry point, traced under its own label and closed in finally just like the
         * streaming one.
         */
        @Override
        public SetCustomerPreferenceRequest parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceHandle = proxy.beginTrace("SetCustomerPreferenceRequest:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }


        /**
         * Precondition: the parser must already be positioned on the object's START_OBJECT token;
         * tokens are then read until JsonValidator.isInsideObject reports that the object has
         * ended.
         */
        private SetCustomerPreferenceRequest parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while(true) {
                JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = parser.getCurrentName();
                // Advances from the field name onto its value, so the value parsers below start
                // reading at the value's first token; the getCurrentToken read that follows
                // returns that same token.
                JsonToken fieldValueToken = parser.nextToken();
                fieldValueToken = parser.getCurrentToken();
                try {
                    switch(fieldName) {
                        case "requestId":
                            // Fields are assigned as they stream in, so if a key repeats, the
                            // later value, including a null, replaces the earlier one.
                            builder.requestId = fieldValueToken != JsonToken.VALUE_NULL
                                    ? mrequestIdParser.parse(parser)
                                    : null;
                            break;
                        case "featurePreferences":
                            builder.featurePreferences = fieldValueToken != JsonToken.VALUE_NULL
                                    ? mFeaturePreferencesParser.parse(parser)
                                    : null;
                            break;
                        case "scope":
                            builder.scope = fieldValueToken != JsonToken.VALUE_NULL
                                    ? mScopeParser.parse(parser)
                                    : null;
                            break;
                        case "clientId":
                            builder.clientId = fieldValueToken != JsonToken.VALUE_NULL
                                    ? mclientIdParser.parse(parser)
                                    : null;
                            break;
                        case "featureName":
                            builder.featureName = fieldValueToken != JsonToken.VALUE_NULL
                                    ? mfeatureNameParser.parse(parser)
                                    : null;
                            break;
                        default:
                            // An unknown field's value must be consumed so the next nextToken
                            // lands after it: skipChildren passes over a whole object or array and
                            // does nothing for a scalar.
                            parser.skipChildren();
                    }
                } catch (final JsonContractException ex) {
                    // Same per-field recovery as the tree path: report the failure and continue
                    // with the next token.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing SetCustomerPreferenceRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same required-field checks as the tree path, run after the whole object has been
            // read.
            JsonParsingUtils.checkNotNull(builder.requestId, this, "requestId");
            JsonParsingUtils.checkNotNull(builder.featurePreferences, this, "featurePreferences");
            JsonParsingUtils.checkNotNull(builder.clientId, this, "clientId");
            JsonParsingUtils.checkNotNull(builder.featureName, this, "featureName");
            return new SetCustomerPreferenceRequest(builder);
        }

    }
}
