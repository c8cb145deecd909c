/*
 * Holds an immutable response with three optional parts: a map from string keys to lists of
 * DebStep, a VendedSyeMetadata and a SyeUrls. It is read from JSON either as a token stream or as
 * a tree. Either parser fills the mutable Builder, and the private constructor wraps each
 * reference in an Optional, so a missing or null part reads as absent. Nested values go to parsers
 * built once in the Parser constructor. A field that breaks its contract is logged and left unset
 * while the rest is still read, and each parse call is bracketed by a trace.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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

import javax.annotation.Nonnull;

public class GetSyeAssetsResponse {

    @Nonnull
    public final Optional<ImmutableMap<String, ImmutableList<DebStep>>> debInfo;

    @Nonnull
    public final Optional<VendedSyeMetadata> vendedAssetMetadata;

    @Nonnull
    public final Optional<SyeUrls> syeUrls;

    /**
     * Null Builder references become Optional.absent(), so none of the three fields is ever null.
     */
    private GetSyeAssetsResponse(final Builder builder) {
        debInfo = Optional.fromNullable(builder.debInfo);
        vendedAssetMetadata = Optional.fromNullable(builder.vendedAssetMetadata);
        syeUrls = Optional.fromNullable(builder.syeUrls);
    }

    /**
     * Filled by the parsers, where a null reference means the part was missing, was JSON null, or
     * failed to parse.
     */
    public static class Builder {
        public ImmutableMap<String, ImmutableList<DebStep>> debInfo;

        public VendedSyeMetadata vendedAssetMetadata;

        public SyeUrls syeUrls;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof GetSyeAssetsResponse)) {
            return false;
        }
        final GetSyeAssetsResponse that = (GetSyeAssetsResponse) obj;
        // Compares the Optionals by content, so equal debug maps need the same keys mapped to
        // equal lists.
        return Objects.equal(this.debInfo, that.debInfo) &&
                Objects.equal(this.vendedAssetMetadata, that.vendedAssetMetadata) &&
                Objects.equal(this.syeUrls, that.syeUrls);
    }

    @Override
    public int hashCode() {
        // Uses the same three values as equals, keeping hash codes consistent with it.
        return Arrays.hashCode(new Object[] {
                debInfo,
                vendedAssetMetadata,
                syeUrls
        });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("debInfo", debInfo)
                .add("vendedAssetMetadata", vendedAssetMetadata)
                .add("syeUrls", syeUrls)
                .toString();
    }

    public static class Parser extends JacksonJsonParserBase<GetSyeAssetsResponse> {
        private final MapParser<String, ImmutableList<DebStep>> mDebInfoMapParser;
        private final VendedSyeMetadata.Parser mVendedSyeMetadataParser;
        private final SyeUrls.Parser mSyeUrlsParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);

            // Composes the map parser so keys go through the string parser and each value through
            // a list parser whose items go through a DebStep parser; {"k":[s1,s2]} becomes a map
            // from k to a two-item list.
            mDebInfoMapParser = MapParser.newParser(
                                    SimpleParsers.StringParser.INSTANCE,
                                    ListParser.newParser(
                                        new DebStep.Parser(mapper)
                                    ));

            mVendedSyeMetadataParser = new VendedSyeMetadata.Parser(mapper);
            mSyeUrlsParser = new SyeUrls.Parser(mapper);
        }

        private GetSyeAssetsResponse parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Requires the parser to sit on the object's START_OBJECT token before any field is
            // read, else a contract error is thrown.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String currentFieldName = parser.getCurrentName();
                    // Steps from the field name onto its value so the null check and the part
                    // parsers see the value token.
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();

                    try {
                        switch (currentFieldName) {
                            case "debInfo":
                                // JSON null leaves debInfo null rather than an empty map, so it
                                // comes out as Optional.absent(); a repeated key replaces the
                                // earlier value.
                                builder.debInfo = (currentToken == JsonToken.VALUE_NULL)
                                        ? null
                                        : mDebInfoMapParser.parse(parser);
                                break;
                            case "vendedAssetMetadata":
                                builder.vendedAssetMetadata = (currentToken == JsonToken.VALUE_NULL)
                                        ? null
                                        : mVendedSyeMetadataParser.parse(parser);
                                break;
                            case "syeUrls":
                                builder.syeUrls = (currentToken == JsonToken.VALUE_NULL)
                                        ? null
                                        : mSyeUrlsParser.parse(parser);
                                break;
                            default:
                                // Unknown keys are ignored; for an object or array value
                                // skipChildren jumps to its close, so the loop resumes at the next
                                // field.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                                e,
                                currentFieldName + " failed to parse when parsing GetSyeAssetsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }

                }
            }

            // Built even if nothing was read, giving a response whose three parts are all absent.
            return new GetSyeAssetsResponse(builder);
        }

        /**
         * Tree form of the stream path with the same key mapping; a root that is not an object is
         * rejected before any field is read.
         */
        private GetSyeAssetsResponse parseInternal(final JsonNode root)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(root, "GetSyeAssetsResponse");

            final Builder builder = new Builder();

            final Iterator<String> fieldNames = root.fieldNames();
            while (fieldNames.hasNext()) {
                final String currentFieldName = fieldNames.next();
                final JsonNode currentJsonNode = root.get(currentFieldName);
                try {
                    switch (currentFieldName) {
                        case "debInfo":
                            builder.debInfo = (currentJsonNode.isNull()) ? null : mDebInfoMapParser.parse(currentJsonNode);
                            break;
                        case "vendedAssetMetadata":
                            builder.vendedAssetMetadata = (currentJsonNode.isNull())
                                ? null
                                : mVendedSyeMetadataParser.parse(currentJsonNode);
                            break;
                        case "syeUrls":
                            builder.syeUrls = (currentJsonNode.isNull())
                                ? null
                                : mSyeUrlsParser.parse(currentJsonNode);
                            break;
                        // Unknown keys need no skipping in a tree, so they are simply left out.
                        default:
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e,
                            currentFieldName + " failed to parse when parsing GetSyeAssetsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new GetSyeAssetsResponse(builder);
        }

        /**
         * Ends the trace in finally so it closes even when parsing throws.
         */
        @Override
        public GetSyeAssetsResponse parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Object traceContext = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetSyeAssetsResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceContext);
            }
        }

        @Override
        public GetSyeAssetsResponse parse(final JsonNode root)
                throws IOException, JsonContractException {
            // Labelled ParseTree so tree parses can be told apart from stream parses in the trace.
            final Object traceContext = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetSyeAssetsResponse:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceContext);
            }
        }

    }

}
