/*
 * Holds an immutable response of three optional parts: a SyeUrls value, a VendedSyeAssetMetadata
 * value and a debInfo map from strings to lists of DebStep. It reads them from JSON either through
 * a streaming JsonParser or from a JsonNode tree. Parser.parse wraps each route in a begin/end
 * trace pair and delegates to a parseInternal, which fills a mutable Builder that the constructor
 * then wraps field by field in Optional. Nested values go to child parsers that each Parser builds
 * once from the same ObjectMapper. A JsonContractException in one field is logged and that field
 * is left absent, while the other fields still parse.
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

public class GetSyeAssetsV3Response
{
    @Nonnull
    public final Optional<SyeUrls> syeUrls;

    @Nonnull
    public final Optional<VendedSyeAssetMetadata> vendedAssetMetadata;

    /**
     * Absent when the key is missing, its value is null, or its parse throws
     * JsonContractException.
     */
    @Nonnull
    public final Optional<ImmutableMap<String, ImmutableList<DebStep>>> debInfo;

    /**
     * A null builder field becomes Optional.absent(); the builder's map and objects are
     * referenced, not copied.
     */
    public GetSyeAssetsV3Response(
            @Nonnull final Builder builder)
    {
        this.syeUrls = Optional.fromNullable(builder.syeUrls);
        this.vendedAssetMetadata = Optional.fromNullable(builder.vendedAssetMetadata);
        this.debInfo = Optional.fromNullable(builder.debInfo);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof GetSyeAssetsV3Response))
        {
            return false;
        }
        GetSyeAssetsV3Response that = (GetSyeAssetsV3Response)obj;
        // Optional equality compares the wrapped values, so two debInfo maps match when their
        // entries are equal, with each list compared element by element.
        return (Objects.equal(this.syeUrls, that.syeUrls) &&
                Objects.equal(this.vendedAssetMetadata, that.vendedAssetMetadata) &&
                Objects.equal(this.debInfo, that.debInfo));
    }

    @Override
    public int hashCode()
    {
        // Covers the same three fields as equals, in a fixed order, which keeps hashCode
        // consistent with equals.
        return Arrays.hashCode(new Object[] {
            (syeUrls),
            (vendedAssetMetadata),
            (debInfo),
        });
    }

    @Override
    public String toString()
    {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("syeUrls", syeUrls);
        helper.add("vendedAssetMetadata", vendedAssetMetadata);
        helper.add("debInfo", debInfo);
        return helper.toString();
    }

    public static class Parser
      extends JacksonJsonParserBase<GetSyeAssetsV3Response>
    {
        private final VendedSyeAssetMetadata.Parser mVendedSyeAssetMetadataParser;

        /**
         * Reads keys with StringParser and values with a ListParser wrapping one DebStep.Parser,
         * so {"k": [s1, s2]} becomes a one-entry map whose list holds two DebStep values.
         */
        private final MapParser<String, ImmutableList<DebStep>> mDebInfoMapParser;

        private final SyeUrls.Parser mSyeUrlsParser;

        public Parser(
                @Nonnull final ObjectMapper mapper)
        {
            super(mapper);
            // Child parsers are built once here, and every parse call on this Parser reuses them.
            mDebInfoMapParser = MapParser.newParser(
              SimpleParsers.StringParser.INSTANCE,
              ListParser.newParser(
                new DebStep.Parser(mapper)));
            mVendedSyeAssetMetadataParser = new VendedSyeAssetMetadata.Parser(mapper);
            mSyeUrlsParser = new SyeUrls.Parser(mapper);
        }

        @Override
        @Nonnull
        public GetSyeAssetsV3Response parse(
                @Nonnull final JsonParser parser)
          throws IOException, JsonParseException, JsonContractException
        {
            // endTrace runs in finally, so the trace closes even when parsing throws.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE
              .beginTrace("GetSyeAssetsV3Response:Parse");

            try
            {
                return parseInternal(parser);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        /**
         * Tree entry point, traced under its own name; the node is expected to be an object.
         */
        @Override
        @Nonnull
        public GetSyeAssetsV3Response parse(
                @Nonnull final JsonNode tree)
          throws IOException, JsonContractException
        {
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE
              .beginTrace("GetSyeAssetsV3Response:ParseTree");

            try
            {
                return parseInternal(tree);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        /**
         * Fields can appear in any order. A repeated name overwrites the earlier value, and a
         * missing one stays null in the builder.
         */
        @Nonnull
        private GetSyeAssetsV3Response parseInternal(
                @Nonnull final JsonParser parser)
          throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // The caller must leave the parser on START_OBJECT; otherwise checkEqual rejects the
            // input before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
  
            JsonToken token;
            // The loop keeps reading tokens while JsonValidator.isInsideObject accepts them, and
            // only FIELD_NAME tokens are acted on.
            while (JsonValidator.isInsideObject(token = parser.nextToken()))
            {
                if (token == JsonToken.FIELD_NAME)
                {
                    final String field = parser.getCurrentName();
                    // Moves from the field name to the first token of its value, which each case
                    // checks for VALUE_NULL before delegating.
                    parser.nextToken();
                      final JsonToken currentToken = parser.getCurrentToken();
                    
                    try
                    {
                        switch(field)
                        {
                            
                            case "syeUrls":
                                builder.syeUrls = (currentToken == JsonToken.VALUE_NULL ? null :
                                  mSyeUrlsParser.parse(parser));
                                break;
                            
                            case "vendedAssetMetadata":
                                builder.vendedAssetMetadata = (currentToken == JsonToken.VALUE_NULL ? null :
                                  mVendedSyeAssetMetadataParser.parse(parser));
                                break;
                            
                            case "debInfo":
                                // Example: {"debInfo": null} leaves debInfo absent, the same as
                                // leaving the key out.
                                builder.debInfo = (currentToken == JsonToken.VALUE_NULL ? null :
                                  mDebInfoMapParser.parse(parser));
                                break;
                            default:
                              // skipChildren jumps over an unknown field's nested object or array
                              // and does nothing for a scalar, so reading resumes after that
                              // value.
                              parser.skipChildren();
                        }
                    }
                    catch (final JsonContractException jce)
                    {
                        // Logs the field name and keeps looping. The field keeps its earlier
                        // builder value, null unless it was set before, so one bad field does not
                        // lose the others.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, field + " failed to parse when parsing " +
                          "GetSyeAssetsV3Response so we may drop this from the " +
                          "response (if field was required). Will try to continue parsing.");
                    }
                }
            }
  
            return new GetSyeAssetsV3Response(builder);
        }

        /**
         * Unlike the streaming version, this switch has no default, so unknown keys are ignored.
         */
        @Nonnull
        private GetSyeAssetsV3Response parseInternal(
                @Nonnull final JsonNode tree)
          throws IOException, JsonContractException
        {
            // Checked first, so a non-object node is reported here instead of being iterated.
            JsonParsingUtils.throwIfNotObject(tree, "GetSyeAssetsV3Response");
  
            final Builder builder = new Builder();
            for (final Iterator<String> iter = tree.fieldNames(); iter.hasNext(); )
            {
                final String field = iter.next();
                final JsonNode child = tree.get(field);
                
                try
                {
                    // Each case checks child.isNull() before delegating, so an explicit null
                    // leaves the field absent.
                    switch(field)
                    {
                        
                        case "syeUrls":
                            builder.syeUrls = (child.isNull() ? null :
                              mSyeUrlsParser.parse(child));
                            break;
                        
                        case "vendedAssetMetadata":
                            builder.vendedAssetMetadata = (child.isNull() ? null :
                              mVendedSyeAssetMetadataParser.parse(child));
                            break;
                        
                        case "debInfo":
                            builder.debInfo = (child.isNull() ? null :
                              mDebInfoMapParser.parse(child));
                            break;
                    }
                }
                catch (final JsonContractException jce)
                {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, field + " failed to parse when parsing " +
                      "GetSyeAssetsV3Response so we may drop this from the " +
                      "response (if field was required). Will try to continue parsing.");
                }
            }
  
            // Returns a response even for {}, in which case all three Optionals are absent.
            return new GetSyeAssetsV3Response(builder);
        }
    }

    /**
     * Mutable holder filled by the parsers; its fields start null, which the constructor maps to
     * absent Optionals.
     */
    public static class Builder
    {
        public SyeUrls syeUrls;

        public VendedSyeAssetMetadata vendedAssetMetadata;

        public ImmutableMap<String, ImmutableList<DebStep>> debInfo;
    }
}
