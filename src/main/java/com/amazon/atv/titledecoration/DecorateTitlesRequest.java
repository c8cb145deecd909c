/*
 * Models a title-decoration request with thirteen fields and parses it from JSON in two ways: a
 * streaming path over a Jackson JsonParser and a tree path over a JsonNode. Both paths fill a
 * mutable Builder field by field. They then check that the four required fields (titleIds,
 * decorationScheme, marketplaceId, deviceTypeId) are set and hand the Builder to the constructor,
 * which copies the values into final fields. Optional fields become Guava Optionals, so a JSON
 * null and a missing key both end as absent. A field whose value fails to parse is reported
 * through ServiceTypesProxy and left unset, and parsing goes on with the next field.
 */
package com.amazon.atv.titledecoration;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
 * Every field is final and holds an ImmutableList, a String or an Optional of a String, so an
 * instance cannot change after construction and works as a map key through the matching equals and
 * hashCode.
 */
public class DecorateTitlesRequest {
    /**
     * @return Client IP address.
     */
    public final Optional<String> clientIp;

    /**
     * @return Title IDs to be decorated.
     */
    @Nonnull
    public final ImmutableList<String> titleIds;

    /**
     * @return Decoration scheme.
     */
    @Nonnull
    public final String decorationScheme;

    /**
     * @return OS Locale.
     */
    public final Optional<String> osLocale;

    /**
     * @return Device Id.
     */
    public final Optional<String> deviceId;

    /**
     * @return Current territory.
     */
    public final Optional<String> currentTerritory;

    /**
     * @return Marketplace id.
     */
    @Nonnull
    public final String marketplaceId;

    /**
     * @return Record territory.
     */
    public final Optional<String> recordTerritory;

    /**
     * @return Geo token.
     */
    public final Optional<String> geoToken;

    /**
     * @return Customer Id.
     */
    public final Optional<String> customerId;

    /**
     * @return Language.
     */
    public final Optional<String> language;

    /**
     * @return Identity context.
     */
    public final Optional<String> identityContext;

    /**
     * @return Device Type Id.
     */
    @Nonnull
    public final String deviceTypeId;

    /**
     * Reads each Builder field once. The four required ones go through Preconditions.checkNotNull,
     * which throws NullPointerException with an "Unexpected null field" message. The nine optional
     * ones are wrapped with Optional.fromNullable, so null becomes Optional.absent(). Changing the
     * Builder afterwards does not affect this object, because only references to immutable strings
     * and an ImmutableList are copied.
     */
    public DecorateTitlesRequest(@Nonnull final Builder builder) {
        this.clientIp = Optional.fromNullable( builder.clientIp );
        ImmutableList<String> tmpTitleIds = Preconditions.checkNotNull(builder.titleIds, "Unexpected null field: titleIds");
        this.titleIds = tmpTitleIds;
        String tmpDecorationScheme = Preconditions.checkNotNull(builder.decorationScheme, "Unexpected null field: decorationScheme");
        this.decorationScheme = tmpDecorationScheme;
        this.osLocale = Optional.fromNullable( builder.osLocale );
        this.deviceId = Optional.fromNullable( builder.deviceId );
        this.currentTerritory = Optional.fromNullable( builder.currentTerritory );
        String tmpMarketplaceId = Preconditions.checkNotNull(builder.marketplaceId, "Unexpected null field: marketplaceId");
        this.marketplaceId = tmpMarketplaceId;
        this.recordTerritory = Optional.fromNullable( builder.recordTerritory );
        this.geoToken = Optional.fromNullable( builder.geoToken );
        this.customerId = Optional.fromNullable( builder.customerId );
        this.language = Optional.fromNullable( builder.language );
        this.identityContext = Optional.fromNullable( builder.identityContext );
        // Required fields are checked in declaration order, so a Builder missing both titleIds and
        // deviceTypeId fails on titleIds first.
        String tmpDeviceTypeId = Preconditions.checkNotNull(builder.deviceTypeId, "Unexpected null field: deviceTypeId");
        this.deviceTypeId = tmpDeviceTypeId;
    }

    @Override
    public boolean equals (final Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof DecorateTitlesRequest)) {
            return false;
        }

        final DecorateTitlesRequest that = (DecorateTitlesRequest)o;

        // Compares all thirteen fields. Two Optionals are equal when both are absent or both hold
        // equal strings. titleIds compares element by element in order, so ["a","b"] and ["b","a"]
        // make two requests unequal.
        return (Objects.equal(this.clientIp, that.clientIp)
            && Objects.equal(this.titleIds, that.titleIds)
            && Objects.equal(this.decorationScheme, that.decorationScheme)
            && Objects.equal(this.osLocale, that.osLocale)
            && Objects.equal(this.deviceId, that.deviceId)
            && Objects.equal(this.currentTerritory, that.currentTerritory)
            && Objects.equal(this.marketplaceId, that.marketplaceId)
            && Objects.equal(this.recordTerritory, that.recordTerritory)
            && Objects.equal(this.geoToken, that.geoToken)
            && Objects.equal(this.customerId, that.customerId)
            && Objects.equal(this.language, that.language)
            && Objects.equal(this.identityContext, that.identityContext)
            && Objects.equal(this.deviceTypeId, that.deviceTypeId));
    }

    @Override
    public int hashCode() {
        // Hashes exactly the thirteen fields that equals compares, so equal requests always give
        // equal hash codes.
        return Arrays.hashCode(new Object[] { this.clientIp, this.titleIds, this.decorationScheme, this.osLocale, this.deviceId, this.currentTerritory, this.marketplaceId, this.recordTerritory, this.geoToken, this.customerId, this.language, this.identityContext, this.deviceTypeId });
    }

    @Override
    public String toString() {
        // Absent optional fields print as Optional.absent() rather than being left out, so the
        // output always lists all thirteen names.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("clientIp", this.clientIp);
        helper.add("titleIds", this.titleIds);
        helper.add("decorationScheme", this.decorationScheme);
        helper.add("osLocale", this.osLocale);
        helper.add("deviceId", this.deviceId);
        helper.add("currentTerritory", this.currentTerritory);
        helper.add("marketplaceId", this.marketplaceId);
        helper.add("recordTerritory", this.recordTerritory);
        helper.add("geoToken", this.geoToken);
        helper.add("customerId", this.customerId);
        helper.add("language", this.language);
        helper.add("identityContext", this.identityContext);
        helper.add("deviceTypeId", this.deviceTypeId);
        return helper.toString();
    }

    /**
     * Keeps no per-call state in its own fields: each parse creates its own Builder, and its only
     * fields are final parser references.
     */
    public static class Parser extends JacksonJsonParserBase<DecorateTitlesRequest> {
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Field initializers run right after super(objectMapper) returns, so these are set before
         * any parse call. The four string parser fields all point to the same StringParser
         * instance; their separate names only mark which case uses them.
         */
        private final ListParser<String> mTitleIdListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
        private final SimpleParsers.StringParser mIPAddressParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mMarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mDeviceTypeIdParser = SimpleParsers.StringParser.INSTANCE;

        @Nonnull
        @Override
        public DecorateTitlesRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Wraps parseInternal in a trace named for the streaming path. The finally block ends
            // the trace even when parsing throws, so each beginTrace is matched by one endTrace.
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = serviceTypesProxy.beginTrace("DecorateTitlesRequest:Parse");
            try {
                final DecorateTitlesRequest returnValue = this.parseInternal(parser);
                return returnValue;
            } finally {
                serviceTypesProxy.endTrace(trace);
            }

        }

        @Nonnull
        @Override
        public DecorateTitlesRequest parse(@Nonnull final JsonNode node) throws IOException,
                JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Same tracing as the streaming overload, under a separate name so tree-path parses
            // can be told apart.
            final Object trace = serviceTypesProxy.beginTrace("DecorateTitlesRequest:ParseTree");
            try {
                final DecorateTitlesRequest returnValue = this.parseInternal(node);
                return returnValue;
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Nonnull
        private DecorateTitlesRequest parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the caller must already have moved the parser onto this object's
            // START_OBJECT token, because this method checks the current token before calling
            // nextToken.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Steps through tokens until JsonValidator.isInsideObject reports that the object has
            // ended. Any token other than a field name is passed over, so only field names start
            // the work below.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String currentFieldName = parser.getCurrentName();
                // Moves from the field name onto its value, so that both the null test and the
                // value parsers see the value token.
                parser.nextToken();
                final JsonToken currentFieldToken = parser.getCurrentToken();

                try {
                    // A repeated key is parsed again, and the later value replaces the earlier one
                    // in the Builder.
                    switch (currentFieldName) {
                        case "clientIp":
                            // A JSON null stores null in the Builder. For an optional field the
                            // constructor turns that into Optional.absent(); for a required field
                            // it makes the checks after the loop see null.
                            builder.clientIp = currentFieldToken == JsonToken.VALUE_NULL ? null : this.mIPAddressParser.parse(parser);
                            break;

                        case "titleIds":
                            builder.titleIds = currentFieldToken == JsonToken.VALUE_NULL ? null : this.mTitleIdListParser.parse(parser);
                            break;

                        case "decorationScheme":
                            builder.decorationScheme = currentFieldToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                            break;

                        case "osLocale":
                            builder.osLocale = currentFieldToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                            break;

                        case "deviceId":
                            builder.deviceId = currentFieldToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                            break;

                        case "currentTerritory":
                            builder.currentTerritory = currentFieldToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                            break;

                        case "marketplaceId":
                            builder.marketplaceId = currentFieldToken == JsonToken.VALUE_NULL ? null : this.mMarketplaceIdParser.parse(parser);
                            break;

                        case "recordTerritory":
                            builder.recordTerritory = currentFieldToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                            break;

                        case "geoToken":
                            builder.geoToken = currentFieldToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                            break;

                        case "customerId":
                            builder.customerId = currentFieldToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                            break;

                        case "language":
                            builder.language = currentFieldToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                            break;

                        case "identityContext":
                            builder.identityContext = currentFieldToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                            break;

                        case "deviceTypeId":
                            builder.deviceTypeId = currentFieldToken == JsonToken.VALUE_NULL ? null : this.mDeviceTypeIdParser.parse(parser);
                            break;

                        // Unknown keys are ignored. skipChildren jumps past a nested object or
                        // array value so its inner field names are not read as this object's
                        // fields, and it does nothing for a scalar value.
                        default:
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName + " failed to parse " +
                            "when parsing DecorateTitlesRequest so we may drop this from the response (if field was" +
                                    " required). Will try to continue parsing.");
                    continue;
                }
            }

            // Example:
            // {"titleIds":["t1"],"decorationScheme":"s","marketplaceId":"m","deviceTypeId":"d","osLocale":null,"extra":{"k":1}}
            // passes these checks and gives osLocale and the other eight optional fields as
            // absent, with extra skipped. Leaving out marketplaceId makes its check see null
            // before the constructor runs.
            JsonParsingUtils.checkNotNull(builder.titleIds, this, "titleIds");
            JsonParsingUtils.checkNotNull(builder.decorationScheme, this, "decorationScheme");
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");

            return new DecorateTitlesRequest(builder);
        }

        @Nonnull
        private DecorateTitlesRequest parseInternal(@Nonnull final JsonNode node) throws IOException,
                JsonContractException {
            // Handles the non-object case up front through JsonParsingUtils.throwIfNotObject, so
            // the loop below only walks an object's fields.
            JsonParsingUtils.throwIfNotObject(node, "DecorateTitlesRequest");
            final Builder builder = new Builder();

            // The tree is already built, so unlike the streaming path nothing has to be skipped:
            // unknown keys fall to the empty default case. A JSON null child comes back as a null
            // node, so isNull() tells it apart from a real value.
            for (final Iterator<String> it = node.fieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                final JsonNode childNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "clientIp":
                            builder.clientIp = childNode.isNull() ? null : this.mIPAddressParser.parse(childNode);
                            break;

                        case "titleIds":
                            builder.titleIds = childNode.isNull() ? null : this.mTitleIdListParser.parse(childNode);
                            break;

                        case "decorationScheme":
                            builder.decorationScheme = childNode.isNull() ? null : this.mStringParser.parse(childNode);
                            break;

                        case "osLocale":
                            builder.osLocale = childNode.isNull() ? null : this.mStringParser.parse(childNode);
                            break;

                        case "deviceId":
                            builder.deviceId = childNode.isNull() ? null : this.mStringParser.parse(childNode);
                            break;

                        case "currentTerritory":
                            builder.currentTerritory = childNode.isNull() ? null : this.mStringParser.parse(childNode);
                            break;

                        case "marketplaceId":
                            builder.marketplaceId = childNode.isNull() ? null : this.mMarketplaceIdParser.parse(childNode);
                            break;

                        case "recordTerritory":
                            builder.recordTerritory = childNode.isNull() ? null : this.mStringParser.parse(childNode);
                            break;

                        case "geoToken":
                            builder.geoToken = childNode.isNull() ? null : this.mStringParser.parse(childNode);
                            break;

                        case "customerId":
                            builder.customerId = childNode.isNull() ? null : this.mStringParser.parse(childNode);
                            break;

                        case "language":
                            builder.language = childNode.isNull() ? null : this.mStringParser.parse(childNode);
                            break;

                        case "identityContext":
                            builder.identityContext = childNode.isNull() ? null : this.mStringParser.parse(childNode);
                            break;

                        case "deviceTypeId":
                            builder.deviceTypeId = childNode.isNull() ? null : this.mDeviceTypeIdParser.parse(childNode);
                            break;

                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse " +
                            "when parsing DecorateTitlesRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same four required-field checks as the streaming path, so both kinds of input accept
            // and reject the same missing fields.
            JsonParsingUtils.checkNotNull(builder.titleIds, this, "titleIds");
            JsonParsingUtils.checkNotNull(builder.decorationScheme, this, "decorationScheme");
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");

            return new DecorateTitlesRequest(builder);
        }
    }

    /**
     * Mutable holder filled by the parsers or by callers. Every field is public and may be null;
     * only the constructor decides which nulls are allowed.
     */
    public static class Builder {
        public String clientIp;
        public ImmutableList<String> titleIds;
        public String decorationScheme;
        public String osLocale;
        public String deviceId;
        public String currentTerritory;
        public String marketplaceId;
        public String recordTerritory;
        public String geoToken;
        public String customerId;
        public String language;
        public String identityContext;
        public String deviceTypeId;
    }
}
