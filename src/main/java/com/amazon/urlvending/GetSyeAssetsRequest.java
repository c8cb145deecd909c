/*
 * Holds an immutable request made of four optional nested parts and a debug flag, and reads it
 * from JSON either as a token stream or as a parsed tree. Either parser, or a caller, fills the
 * mutable Builder, and the private constructor copies it into Optional fields so unset parts read
 * as absent. Both parse paths match the same five keys and hand nested objects to part parsers
 * built once in the Parser constructor. A field that breaks its contract is logged and skipped
 * while the rest is still read, and each parse call is bracketed by a begin and end trace pair.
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

import javax.annotation.Nonnull;

public class GetSyeAssetsRequest {

    @Nonnull
    public final Optional<SyeAsset> asset;

    @Nonnull
    public final Optional<SyeAdSettings> adSettings;

    @Nonnull
    public final Optional<SyeCustomer> customer;

    @Nonnull
    public final Optional<SyeDevice> device;

    /**
     * Starts false in the Builder and is only set by a non-null value that parses, so a missing,
     * null or failing key leaves it false unless an earlier occurrence of the key set it.
     */
    public final boolean withDebugInfo;

    /**
     * Each null Builder reference becomes Optional.absent(), so the four Optional fields are never
     * null; the Builder is only read here and not kept.
     */
    private GetSyeAssetsRequest(final Builder builder) {
        asset = Optional.fromNullable(builder.asset);
        adSettings = Optional.fromNullable(builder.adSettings);
        customer = Optional.fromNullable(builder.customer);
        device = Optional.fromNullable(builder.device);
        withDebugInfo = builder.withDebugInfo;
    }


    /**
     * Mutable staging area filled by the parsers, where a null reference means the part is absent
     * and withDebugInfo defaults to false.
     */
    public static class Builder {
        public SyeAsset asset;

        public SyeAdSettings adSettings;

        public SyeCustomer customer;

        public SyeDevice device;

        public boolean withDebugInfo;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof GetSyeAssetsRequest)) {
            return false;
        }
        final GetSyeAssetsRequest that = (GetSyeAssetsRequest) obj;
        // Objects.equal boxes the flag and compares the Optionals by content, so two requests
        // match only when every part and the flag match.
        return Objects.equal(this.asset, that.asset) &&
                Objects.equal(this.adSettings, that.adSettings) &&
                Objects.equal(this.customer, that.customer) &&
                Objects.equal(this.device, that.device) &&
                Objects.equal(this.withDebugInfo, that.withDebugInfo);
    }

    @Override
    public int hashCode() {
        // Hashes the same five values that equals compares, so equal requests always give equal
        // hash codes.
        return Arrays.hashCode(new Object[] {
                asset,
                adSettings,
                customer,
                device,
                withDebugInfo
        });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("asset", asset)
                .add("adSettings", adSettings)
                .add("customer", customer)
                .add("device", device)
                .add("withDebugInfo", withDebugInfo)
                .toString();
    }

    /**
     * Holds one parser per nested part, created once from the shared mapper and reused on every
     * parse call.
     */
    public static class Parser extends JacksonJsonParserBase<GetSyeAssetsRequest> {
        private final SyeAsset.Parser mSyeAssetParser;
        private final SyeAdSettings.Parser mSyeAdSettingsParser;
        private final SyeCustomer.Parser mSyeCustomerParser;
        private final SyeDevice.Parser mSyeDeviceParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);

            mSyeAdSettingsParser = new SyeAdSettings.Parser(mapper);
            mSyeCustomerParser = new SyeCustomer.Parser(mapper);
            mSyeAssetParser = new SyeAsset.Parser(mapper);
            mSyeDeviceParser = new SyeDevice.Parser(mapper);
        }

        /**
         * Precondition: the parser is positioned on the object's START_OBJECT token, not before
         * it; the method always returns a new request and never null.
         */
        private GetSyeAssetsRequest parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Fails with a contract error before any field is read if the current token is not the
            // start of an object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Tokens other than field names are passed over; each field's value is handled in the
            // same pass that read its name.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String currentFieldName = parser.getCurrentName();
                    // Moves from the field name onto its value, which the null checks and part
                    // parsers below inspect.
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();

                    try {
                        switch (currentFieldName) {
                            case "asset":
                                // A JSON null leaves the part null, which the constructor turns
                                // into an absent Optional; a repeated key overwrites the earlier
                                // value, so the last one wins.
                                builder.asset = (currentToken == JsonToken.VALUE_NULL)
                                        ? null
                                        : mSyeAssetParser.parse(parser);
                                break;
                            case "adSettings":
                                builder.adSettings = (currentToken == JsonToken.VALUE_NULL)
                                        ? null
                                        : mSyeAdSettingsParser.parse(parser);
                                break;
                            case "customer":
                                builder.customer = (currentToken == JsonToken.VALUE_NULL)
                                        ? null
                                        : mSyeCustomerParser.parse(parser);
                                break;
                            case "device":
                                builder.device = (currentToken == JsonToken.VALUE_NULL)
                                        ? null
                                        : mSyeDeviceParser.parse(parser);
                                break;
                            case "withDebugInfo":
                                // A null cannot fill a primitive, so it is raised as a contract
                                // error; the catch below logs it and the flag keeps its previous
                                // value.
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field withDebugInfo can't be null");
                                }
                                builder.withDebugInfo = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            default:
                                // Unknown keys are ignored; skipChildren jumps past a nested
                                // object or array and leaves a scalar in place, so the next pass
                                // starts at the following field.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                                e,
                                currentFieldName + " failed to parse when parsing GetSyeAssetsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }

                }
            }

            // Built even when every key was missing or failed, giving a request with all four
            // parts absent and the flag false.
            return new GetSyeAssetsRequest(builder);
        }

        /**
         * Tree form of the same key mapping, rejecting a root that is not a JSON object before any
         * field is read.
         */
        private GetSyeAssetsRequest parseInternal(final JsonNode root)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(root, "GetSyeAssetsRequest");

            final Builder builder = new Builder();

            final Iterator<String> fieldNames = root.fieldNames();
            // Walks the keys in the node's own order; unlike the stream path nothing has to be
            // skipped, so the default case is empty.
            while (fieldNames.hasNext()) {
                final String currentFieldName = fieldNames.next();
                final JsonNode currentJsonNode = root.get(currentFieldName);
                try {
                    switch (currentFieldName) {
                        case "asset":
                            builder.asset = (currentJsonNode.isNull()) ? null : mSyeAssetParser.parse(currentJsonNode);
                            break;
                        case "adSettings":
                            builder.adSettings = (currentJsonNode.isNull())
                            ? null
                            : mSyeAdSettingsParser.parse(currentJsonNode);
                            break;
                        case "customer":
                            builder.customer =
                                (currentJsonNode.isNull()) ? null : mSyeCustomerParser.parse(currentJsonNode);
                            break;
                        case "device":
                            builder.device = (currentJsonNode.isNull()) ? null : mSyeDeviceParser.parse(currentJsonNode);
                            break;
                        case "withDebugInfo":
                            if (currentJsonNode.isNull()) {
                                throw new JsonContractException("primitive field withDebugInfo can't be null");
                            }
                            builder.withDebugInfo = SimpleParsers.parsePrimitiveBoolean(currentJsonNode);
                            break;
                        default:
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e,
                            currentFieldName + " failed to parse when parsing GetSyeAssetsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new GetSyeAssetsRequest(builder);
        }

        /**
         * Stream entry point; the trace begun here is ended in finally, so it closes whether
         * parsing returns or throws.
         */
        @Override
        public GetSyeAssetsRequest parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Object traceContext = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetSyeAssetsRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceContext);
            }
        }

        /**
         * Same tracing as the stream entry point but under a ParseTree label, so the two paths can
         * be told apart in traces.
         */
        @Override
        public GetSyeAssetsRequest parse(final JsonNode root)
                throws IOException, JsonContractException {
            final Object traceContext = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetSyeAssetsRequest:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceContext);
            }
        }

    }

}
