/*
 * Turns a JSON object, given either as a Jackson tree node or as a streaming token parser, into an
 * immutable DetailPageActionsResponse with five optional parts: acquisition, playback and download
 * actions, a list of aggregation exceptions, and title metadata. Parser owns one sub-parser per
 * part. Each of its entry points opens a trace, fills a mutable Builder field by field, then
 * passes the Builder to the private constructor, which wraps every field in Optional. A part that
 * is missing, JSON null, or fails with a JsonContractException ends up absent and does not fail
 * the whole response; any other exception still propagates.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avtitleactionaggregationservice.model.TitleActionAggregationException;
import com.amazon.avtitleactionaggregationservice.model.detailpage.acquisition.AcquisitionActions;
import com.amazon.avtitleactionaggregationservice.model.detailpage.download.DownloadActions;
import com.amazon.avtitleactionaggregationservice.model.detailpage.metadata.TitleMetadata;
import com.amazon.avtitleactionaggregationservice.model.detailpage.playback.PlaybackActions;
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

/**
 * Every field is final and set once in the constructor, and absence is modelled as Optional.absent
 * rather than null.
 */
public class DetailPageActionsResponse
{
    public final Optional<AcquisitionActions> acquisitionActions;
    public final Optional<PlaybackActions> playbackActions;
    public final Optional<DownloadActions> downloadActions;
    /**
     * Exceptions travel inside the response itself, so a caller can see partial failures alongside
     * whatever actions did parse.
     */
    public final Optional<ImmutableList<TitleActionAggregationException>> exceptions;
    public final Optional<TitleMetadata> titleMetadata;

    /**
     * Instances come only from a Builder. Optional.fromNullable maps each unset or null builder
     * field to absent, so none of the public fields is ever null itself.
     */
    private DetailPageActionsResponse(final Builder builder)
    {
        acquisitionActions = Optional.fromNullable(builder.acquisitionActions);
        playbackActions = Optional.fromNullable(builder.playbackActions);
        downloadActions = Optional.fromNullable(builder.downloadActions);
        exceptions = Optional.fromNullable(builder.exceptions);
        titleMetadata = Optional.fromNullable(builder.titleMetadata);
    }

    /**
     * Mutable scratch holder used only while parsing. All fields start null, and any field the
     * input omits or sets to JSON null stays null and becomes absent in the response.
     */
    public static class Builder
    {
        public AcquisitionActions acquisitionActions;
        public PlaybackActions playbackActions;
        public DownloadActions downloadActions;
        public ImmutableList<TitleActionAggregationException> exceptions;
        public TitleMetadata titleMetadata;
    }

    /**
     * Each sub-parser is built once in the constructor from the same ObjectMapper, so one Parser
     * instance can be reused across calls without rebuilding them.
     */
    public static class Parser extends JacksonJsonParserBase<DetailPageActionsResponse>
    {
        private final AcquisitionActions.Parser mAcquisitionActionsParser;
        private final PlaybackActions.Parser mPlaybackActionsParser;
        private final DownloadActions.Parser mDownloadActionsParser;
        private final ListParser<TitleActionAggregationException> mExceptionListParser;
        private final TitleMetadata.Parser mTitleMetadataParser;

        public Parser(final ObjectMapper parseMapper)
        {
            super(parseMapper);
            mDownloadActionsParser =
                    new DownloadActions.Parser(parseMapper);
            // Exceptions arrive as a JSON array, so the element parser is wrapped in a ListParser
            // that yields an ImmutableList.
            mExceptionListParser = ListParser
                    .newParser(new TitleActionAggregationException.Parser(parseMapper));
            mTitleMetadataParser = new TitleMetadata.Parser(parseMapper);
            mAcquisitionActionsParser = new AcquisitionActions.Parser(parseMapper);
            mPlaybackActionsParser = new PlaybackActions.Parser(parseMapper);
        }

        /**
         * Tree-based path: it rejects a non-object node up front, then walks the node's field
         * names. Each value is already a separate subtree, so unknown names need no skipping and
         * the default case does nothing.
         */
        private DetailPageActionsResponse parseInternal(final JsonNode node) throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject(node, "DetailPageActionsResponse");

            final Builder builder = new Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = node.get(fieldName);
                // The try wraps a single field, so one malformed part is reported and left unset
                // while later fields still parse. For example, a bad playbackActions next to a
                // good downloadActions yields playbackActions absent and downloadActions present.
                try {
                    switch (fieldName) {
                        case "acquisitionActions":
                            // JSON null is checked here instead of being passed to the sub-parser,
                            // so "acquisitionActions": null gives an absent field rather than a
                            // parse error.
                            builder.acquisitionActions = fieldValue.isNull() ? null : mAcquisitionActionsParser.parse(fieldValue);
                            break;
                        case "playbackActions":
                            builder.playbackActions = fieldValue.isNull() ? null : mPlaybackActionsParser.parse(fieldValue);
                            break;
                        case "downloadActions":
                            builder.downloadActions = fieldValue.isNull() ? null : mDownloadActionsParser.parse(fieldValue);
                            break;
                        case "exceptions":
                            builder.exceptions = fieldValue.isNull() ? null : mExceptionListParser.parse(fieldValue);
                            break;
                        case "titleMetadata":
                            builder.titleMetadata = fieldValue.isNull() ? null : mTitleMetadataParser.parse(fieldValue);
                            break;
                        default:
                    }
                } catch (final JsonContractException jcx) {
                    // Only JsonContractException is caught. The report names the failing field,
                    // and the loop moves on to the next one.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jcx, fieldName
                            + " failed to parse when parsing DetailPageActionsResponse so we may drop this " +
                            "from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new DetailPageActionsResponse(builder);
        }

        /**
         * Streaming entry point. The trace begins before parsing and ends in finally, so it closes
         * even when parsing throws.
         */
        @Override
        public DetailPageActionsResponse parse(JsonParser parser) throws IOException, JsonParseException,
                JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = proxy.beginTrace("DetailPageActionsResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        /**
         * Streaming path: the parser must already be positioned on this object's START_OBJECT, or
         * checkEqual rejects it. Each loop pass looks for a FIELD_NAME, moves onto its value, and
         * either hands that value to a sub-parser or skips it.
         */
        private DetailPageActionsResponse parseInternal(final JsonParser parser) throws IOException,
                JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String currentFieldName = parser.getCurrentName();
                    // The parser steps from the name to its value before dispatch, so each
                    // sub-parser and skipChildren start on the value itself. valueToken is that
                    // first value token, for example VALUE_NULL or START_OBJECT.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (currentFieldName) {
                            case "acquisitionActions":
                                // VALUE_NULL is a single token, so leaving it unconsumed here is
                                // harmless: the loop's next nextToken call moves past it.
                                builder.acquisitionActions = valueToken == JsonToken.VALUE_NULL ? null :  mAcquisitionActionsParser.parse(parser);
                                break;
                            case "playbackActions":
                                builder.playbackActions = valueToken == JsonToken.VALUE_NULL ? null : mPlaybackActionsParser.parse(parser);
                                break;
                            case "downloadActions":
                                builder.downloadActions = valueToken == JsonToken.VALUE_NULL ? null : mDownloadActionsParser.parse(parser);
                                break;
                            case "exceptions":
                                // If a field name repeats, each occurrence is parsed and the last
                                // successful one wins, because the builder field is simply
                                // overwritten.
                                builder.exceptions = valueToken == JsonToken.VALUE_NULL ? null : mExceptionListParser.parse(parser);
                                break;
                            case "titleMetadata":
                                builder.titleMetadata = valueToken == JsonToken.VALUE_NULL ? null : mTitleMetadataParser.parse(parser);
                                break;
                            default:
                                /* Unknown fields are skipped. */
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException jcx) {
                        // Reporting matches the tree path. After a failure the builder field keeps
                        // its earlier value, which is null unless the same name appeared earlier
                        // and parsed.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jcx, currentFieldName
                                + " failed to parse when parsing DetailPageActionsResponse so we may drop this " +
                                "from the response (if field was required). Will try to continue parsing.");
                    }

                }
            }

            return new DetailPageActionsResponse(builder);
        }

        /**
         * Tree entry point. It is traced under a different name from the streaming one, so the two
         * can be told apart.
         */
        @Override
        public DetailPageActionsResponse parse(JsonNode node) throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = proxy.beginTrace("DetailPageActionsResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceToken);
            }
        }
    }

    /**
     * Compares the five Optionals field by field. Two absent fields are equal, and present ones
     * are compared through their contents' equals.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DetailPageActionsResponse)) {
            return false;
        }
        final DetailPageActionsResponse other = (DetailPageActionsResponse)o;
        return Objects.equal(acquisitionActions, other.acquisitionActions)
                && Objects.equal(playbackActions, other.playbackActions)
                && Objects.equal(downloadActions, other.downloadActions)
                && Objects.equal(exceptions, other.exceptions)
                && Objects.equal(titleMetadata, other.titleMetadata);
    }

    /**
     * Hashes the same five fields that equals compares, which keeps the equals/hashCode contract.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(acquisitionActions, playbackActions, downloadActions, exceptions, titleMetadata);
    }

    /**
     * Each Optional is printed as is, so absent parts show as Optional.absent() and present ones
     * appear wrapped in Optional.of(...).
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("acquisitionActions", acquisitionActions)
                .add("playbackActions", playbackActions)
                .add("downloadActions", downloadActions)
                .add("exceptions", exceptions)
                .add("titleMetadata", titleMetadata)
                .toString();
    }
}
