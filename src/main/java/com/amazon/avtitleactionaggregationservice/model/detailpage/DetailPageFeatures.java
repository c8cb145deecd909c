/*
 * Parses a JSON object, given as a Jackson tree node or a streaming parser, into an immutable
 * DetailPageFeatures made of four optional enum lists: client capabilities, video qualities, form
 * factors and offer flags. Parser keeps one ListParser per field, each wrapping an EnumParser for
 * that field's enum type. Each entry point traces the work, fills a Builder, and passes it to the
 * private constructor, which wraps each list in Optional. A list that is missing, JSON null, or
 * fails with a JsonContractException becomes absent while the other fields still parse.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avtitleactionaggregationservice.model.VideoQuality;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

public class DetailPageFeatures
{
    /**
     * A field is absent only when its key was missing, was JSON null, or failed to parse;
     * otherwise it holds the parsed list.
     */
    public final Optional<ImmutableList<ClientCapability>> clientCapabilities;
    /**
     * This field is still parsed, compared and printed like the others, so removing it would
     * change equals, hashCode and toString.
     */
    @Deprecated
    public final Optional<ImmutableList<VideoQuality>> videoQualities;
    /**
     * Holds a list of FormFactor values despite the singular name, and the JSON key is also the
     * singular "formFactor".
     */
    public final Optional<ImmutableList<FormFactor>> formFactor;
    public final Optional<ImmutableList<OfferFlag>> offerFlags;

    /**
     * Optional.fromNullable turns each unset builder list into absent, so none of these public
     * fields is null.
     */
    private DetailPageFeatures(final Builder builder)
    {
        clientCapabilities = Optional.fromNullable(builder.clientCapabilities);
        videoQualities = Optional.fromNullable(builder.videoQualities);
        formFactor = Optional.fromNullable(builder.formFactor);
        offerFlags = Optional.fromNullable(builder.offerFlags);
    }

    /**
     * Mutable holder filled during parsing. Its fields start null and stay null for any key the
     * input omits or sets to null.
     */
    public static class Builder
    {
        public ImmutableList<ClientCapability> clientCapabilities;
        @Deprecated
        public ImmutableList<VideoQuality> videoQualities;
        public ImmutableList<FormFactor> formFactor;
        public ImmutableList<OfferFlag> offerFlags;
    }

    /**
     * The four list parsers are set up as field initializers and depend only on their enum
     * classes, so the ObjectMapper is passed only to the base class.
     */
    public static class Parser extends JacksonJsonParserBase<DetailPageFeatures>
    {
        private final ListParser<ClientCapability> mClientCapabilitiesListParser =
                ListParser.newParser(new EnumParser<>(ClientCapability.class));
        private final ListParser<VideoQuality> mVideoQualityListParser =
                ListParser.newParser(new EnumParser<>(VideoQuality.class));
        private final ListParser<FormFactor> mFormFactorListParser =
                ListParser.newParser(new EnumParser<>(FormFactor.class));
        private final ListParser<OfferFlag> mOfferFlagsListParser =
                ListParser.newParser(new EnumParser<>(OfferFlag.class));

        public Parser(final ObjectMapper parseMapper)
        {
            super(parseMapper);
        }

        /**
         * Tree path: it rejects a non-object node, then visits each field. Names outside the
         * switch are ignored with no extra work, because their values are independent subtrees.
         */
        private DetailPageFeatures parseInternal(final JsonNode node) throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject(node, "DetailPageFeatures");

            final Builder builder = new Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = node.get(fieldName);
                // The try wraps a single field. A list that fails with a JsonContractException is
                // reported and left absent, and the remaining fields are still read.
                try {
                    switch (fieldName) {
                        case "clientCapabilities":
                            // Null is filtered out before it reaches the list parser, so
                            // "clientCapabilities": null produces an absent field rather than an
                            // error.
                            builder.clientCapabilities = fieldValue.isNull() ? null : mClientCapabilitiesListParser.parse(fieldValue);
                            break;
                        case "videoQualities":
                            builder.videoQualities = fieldValue.isNull() ? null : mVideoQualityListParser.parse(fieldValue);
                            break;
                        case "formFactor":
                            builder.formFactor = fieldValue.isNull() ? null : mFormFactorListParser.parse(fieldValue);
                            break;
                        case "offerFlags":
                            builder.offerFlags = fieldValue.isNull() ? null : mOfferFlagsListParser.parse(fieldValue);
                            break;
                        default:
                    }
                } catch (final JsonContractException jcx) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jcx, fieldName
                            + " failed to parse when parsing DetailPageFeatures so we may drop this " +
                            "from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new DetailPageFeatures(builder);
        }

        /**
         * Streaming entry point. endTrace runs in finally, so the trace closes whether parsing
         * returns or throws.
         */
        @Override
        public DetailPageFeatures parse(final JsonParser parser) throws IOException, JsonParseException,
                JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = proxy.beginTrace("DetailPageFeatures:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        /**
         * Streaming path: the parser must start on this object's START_OBJECT. Each pass reads one
         * field name, steps onto its value, and then dispatches or skips that value.
         */
        private DetailPageFeatures parseInternal(final JsonParser parser) throws IOException,
                JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String currentFieldName = parser.getCurrentName();
                    // Stepping onto the value first makes valueToken the value's first token, for
                    // example START_ARRAY for a list or VALUE_NULL, and each list parser starts
                    // positioned on it.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (currentFieldName) {
                            case "clientCapabilities":
                                builder.clientCapabilities = valueToken == JsonToken.VALUE_NULL ? null :
                                        mClientCapabilitiesListParser.parse(parser);
                                break;
                            case "videoQualities":
                                builder.videoQualities = valueToken == JsonToken.VALUE_NULL ? null : mVideoQualityListParser.parse(parser);
                                break;
                            case "formFactor":
                                builder.formFactor = valueToken == JsonToken.VALUE_NULL ? null : mFormFactorListParser.parse(parser);
                                break;
                            case "offerFlags":
                                builder.offerFlags = valueToken == JsonToken.VALUE_NULL ? null : mOfferFlagsListParser.parse(parser);
                                break;
                            default:
                                // An unrecognised key's nested array or object is skipped as a
                                // whole, so its contents are not mistaken for fields of this
                                // object.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException jcx) {
                        // Only JsonContractException is caught; any other exception aborts the
                        // whole parse.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jcx, currentFieldName
                                + " failed to parse when parsing DetailPageFeatures so we may drop this " +
                                "from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return new DetailPageFeatures(builder);
        }

        /**
         * Tree entry point, traced as "ParseTree" to keep it apart from the streaming "Parse".
         */
        @Override
        public DetailPageFeatures parse(JsonNode node) throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = proxy.beginTrace("DetailPageFeatures:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceToken);
            }
        }
    }

    /**
     * Compares all four Optional lists, including the deprecated videoQualities. Absent equals
     * absent, and present lists compare element by element in order.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DetailPageFeatures)) {
            return false;
        }
        final DetailPageFeatures other = (DetailPageFeatures)o;
        return Objects.equal(clientCapabilities, other.clientCapabilities)
                && Objects.equal(videoQualities, other.videoQualities)
                && Objects.equal(formFactor, other.formFactor)
                && Objects.equal(offerFlags, other.offerFlags);
    }

    /**
     * Hashes exactly the fields that equals compares.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(clientCapabilities, videoQualities, formFactor, offerFlags);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("clientCapabilities", clientCapabilities)
                .add("videoQualities", videoQualities)
                .add("formFactor", formFactor)
                .add("offerFlags", offerFlags)
                .toString();
    }
}
