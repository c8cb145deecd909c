/*
 * Models the per-title response as seven optional sections and decodes it from JSON, either by
 * streaming tokens or from a parsed tree. Parser builds one sub-parser per section from the same
 * ObjectMapper, fills a mutable Builder field by field, then passes it to the constructor, which
 * wraps each value in Optional. Both decode paths turn a JSON null into an absent section. Both
 * also report a section that fails with JsonContractException and continue with the rest, and both
 * run inside a trace begun and ended on the ServiceTypesProxy singleton. equals, hashCode and
 * toString all cover the seven fields.
 */
package com.amazon.avtitleactionaggregationservice.model;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import java.util.Arrays;
import java.util.Iterator;

/**
 * Title specific outgoing response to on-device requests for title-level data.
 */
public class TitleActionsDataResponse {

    /**
     * Every section is Optional. It is absent when the JSON omitted it, sent null for it, or
     * failed to parse it.
     */
    public final Optional<com.amazon.avtitleactionaggregationservice.model.download.Download> download;

    /** Metadata associated with the title.
     */
    public final Optional<com.amazon.avtitleactionaggregationservice.model.metadata.TitleMetadata> titleMetadata;

    /** Information about past or on-going consumptions of a title associated with a customer.
     */
    public final Optional<com.amazon.avtitleactionaggregationservice.model.consumptions.Consumption> consumption;

    /** Title acquisition data.
     */
    public final Optional<com.amazon.avtitleactionaggregationservice.model.acquisitions.Acquisition> acquisition;

    /** Changes in the availability of the title.
     */
    public final Optional<com.amazon.avtitleactionaggregationservice.model.availabilitychanges.AvailabilityChanges> availabilityChanges;

    /**
     * Each entry of the JSON array is decoded by a TitleActionAggregationException.Parser wrapped
     * in a ListParser.
     */
    public final Optional<ImmutableList<TitleActionAggregationException>> exceptions;

    /** Data related to information on which format/drm has been chosen, along with its corresponding attributes.
     */
    public final Optional<com.amazon.avtitleactionaggregationservice.model.detailpage.playback.PlaybackExperience> playbackExperience;

    /**
     * No section is required, so an empty Builder yields a response with all seven sections
     * absent.
     */
    public TitleActionsDataResponse(final Builder builder) {
        this.download = Optional.fromNullable(builder.download);
        this.titleMetadata = Optional.fromNullable(builder.titleMetadata);
        this.consumption = Optional.fromNullable(builder.consumption);
        this.acquisition = Optional.fromNullable(builder.acquisition);
        this.availabilityChanges = Optional.fromNullable(builder.availabilityChanges);
        this.exceptions = Optional.fromNullable(builder.exceptions);
        this.playbackExperience = Optional.fromNullable(builder.playbackExperience);
    }

    /**
     * Determines if this object is the same as another object
     * by comparing the field values.
     *
     * @param object the item to test against
     * @return true if the supplied object has the same value
     */
    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof TitleActionsDataResponse)) {
            return false;
        }
        final TitleActionsDataResponse other = (TitleActionsDataResponse) object;

        // True only when no section differs. Optional equality compares contained values, so two
        // absent sections match.
        return !(!Objects.equal(download, other.download) ||
        		!Objects.equal(titleMetadata, other.titleMetadata) ||
        		!Objects.equal(consumption, other.consumption) ||
        		!Objects.equal(acquisition, other.acquisition) ||
        		!Objects.equal(availabilityChanges, other.availabilityChanges) ||
        		!Objects.equal(exceptions, other.exceptions) ||
        		!Objects.equal(playbackExperience, other.playbackExperience));
    }

    /**
     * Converts this data type into a human readable form. Typically, this is only
     * used for logging and debugging though that is as much hope as expectation!
     *
     * @return a text representation of the data in this object
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper h = MoreObjects.toStringHelper(this);
        h.add("download", download);
        h.add("titleMetadata", titleMetadata);
        h.add("consumption", consumption);
        h.add("acquisition", acquisition);
        h.add("availabilityChanges", availabilityChanges);
        h.add("exceptions", exceptions);
        h.add("playbackExperience", playbackExperience);
        return h.toString();
    }

    /**
     * Returns a hashcode value for this object that is computed from all
     * its fields
     *
     * @return the hashcode
     */
    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, keeping hashCode consistent with
        // equals.
        return Arrays.hashCode(new Object[] {download, titleMetadata, consumption, acquisition, availabilityChanges, exceptions, playbackExperience});
    }

    /**
     * JsonParser helper
     */
    public static class Parser extends JacksonJsonParserBase<TitleActionsDataResponse> {
        /**
         * Sub-parsers are created once in the constructor and reused for every parse call on this
         * Parser.
         */
        private final com.amazon.avtitleactionaggregationservice.model.download.Download.Parser mDownloadParser;

        private final com.amazon.avtitleactionaggregationservice.model.detailpage.playback.PlaybackExperience.Parser mPlaybackExperienceParser;

        private final com.amazon.avtitleactionaggregationservice.model.metadata.TitleMetadata.Parser mTitleMetadataParser;

        private final com.amazon.avtitleactionaggregationservice.model.consumptions.Consumption.Parser mConsumptionParser;

        private final com.amazon.avtitleactionaggregationservice.model.acquisitions.Acquisition.Parser mAcquisitionParser;

        private final ListParser<TitleActionAggregationException> mExceptionListParser;

        private final com.amazon.avtitleactionaggregationservice.model.availabilitychanges.AvailabilityChanges.Parser mAvailabilityChangesParser;

        /**
         * Constructor needed by base class
         *
         * @param mapper must be a preconfigured instance to parse this node and
         *               it's children
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mDownloadParser = new com.amazon.avtitleactionaggregationservice.model.download.Download.Parser(mapper);
            mPlaybackExperienceParser = new com.amazon.avtitleactionaggregationservice.model.detailpage.playback.PlaybackExperience.Parser(mapper);
            mTitleMetadataParser = new com.amazon.avtitleactionaggregationservice.model.metadata.TitleMetadata.Parser(mapper);
            mConsumptionParser = new com.amazon.avtitleactionaggregationservice.model.consumptions.Consumption.Parser(mapper);
            mAcquisitionParser = new com.amazon.avtitleactionaggregationservice.model.acquisitions.Acquisition.Parser(mapper);
            // Wraps the element parser so that the whole exceptions array decodes into the list
            // stored in the builder.
            mExceptionListParser = ListParser.newParser(new TitleActionAggregationException.Parser(mapper));
            mAvailabilityChangesParser = new com.amazon.avtitleactionaggregationservice.model.availabilitychanges.AvailabilityChanges.Parser(mapper);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public TitleActionsDataResponse parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The trace is begun before parsing and ended in finally, so it closes even when
            // parseInternal throws. IOException and JsonParseException are not caught inside
            // parseInternal and reach the caller.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("TitleActionsDataResponse:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Expects jp to be positioned on the object's START_OBJECT token and consumes tokens
         * through that object. Each field's value is handed to its sub-parser while jp sits on the
         * value's first token.
         */
        private TitleActionsDataResponse parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
        	final TitleActionsDataResponse.Builder builder = new TitleActionsDataResponse.Builder();

            // Fails through JsonValidator when jp is not on START_OBJECT, before any field is
            // read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            do {
                final JsonToken token = jp.nextToken();
                // Ends the loop as soon as JsonValidator reports the token is no longer inside the
                // object; the builder built so far is then returned.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Only FIELD_NAME tokens start work here. The value after the name is consumed by
                // a sub-parser or by skipChildren.
                if (token == JsonToken.FIELD_NAME) {
                    final String field = jp.getCurrentName();
                    jp.nextToken(); // Skipping current field name
                    final JsonToken currentToken = jp.getCurrentToken();
                    try {
                        // Example: {"download":null,"extra":{"a":1},"exceptions":[...]} leaves
                        // download null (later absent), skips extra, and fills exceptions from the
                        // list parser. If a field name repeats, the later value overwrites the
                        // earlier one.
                        switch (field) {
                            case "download":
                                builder.download = currentToken == JsonToken.VALUE_NULL ? null : mDownloadParser.parse(jp);
                                break;
                            case "titleMetadata":
                                builder.titleMetadata = currentToken == JsonToken.VALUE_NULL ? null : mTitleMetadataParser.parse(jp);
                                break;
                            case "consumption":
                                builder.consumption = currentToken == JsonToken.VALUE_NULL ? null : mConsumptionParser.parse(jp);
                                break;
                            case "acquisition":
                                builder.acquisition = currentToken == JsonToken.VALUE_NULL ? null : mAcquisitionParser.parse(jp);
                                break;
                            case "availabilityChanges":
                                builder.availabilityChanges = currentToken == JsonToken.VALUE_NULL ? null : mAvailabilityChangesParser.parse(jp);
                                break;
                            case "exceptions":
                                builder.exceptions = currentToken == JsonToken.VALUE_NULL ? null : mExceptionListParser.parse(jp);
                                break;
                            case "playbackExperience":
                                builder.playbackExperience = currentToken == JsonToken.VALUE_NULL ? null : mPlaybackExperienceParser.parse(jp);
                                break;
                            default:
                                // skipChildren moves past a whole object or array value, so the
                                // next nextToken lands on the following field name. For a scalar
                                // value it leaves jp where it is, which is already the value's
                                // only token.
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException jce) {
                        // A contract failure in one section is reported to the proxy and parsing
                        // continues. The builder field is not assigned, so it stays null unless an
                        // earlier occurrence of the same field parsed.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, field + " failed to parse when parsing TitleActionsDataResponse "
                                + "so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            } while (true);

            // Sections never seen stay null in the builder and become absent in the response.
            return new TitleActionsDataResponse(builder);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public TitleActionsDataResponse parse(final JsonNode node) throws IOException, JsonContractException {
            // Same tracing pattern as the streaming path, under a separate trace name.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("TitleActionsDataResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private TitleActionsDataResponse parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object, before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "TitleActionsDataResponse");
            final TitleActionsDataResponse.Builder builder = new TitleActionsDataResponse.Builder();

            // Walks the node's own field names. There is no default case, so unknown fields are
            // simply ignored; nothing needs skipping because the tree is already parsed.
            for (final Iterator<String> fieldIterator = node.fieldNames(); fieldIterator.hasNext();) {
                final String field = fieldIterator.next();
                final JsonNode fieldValue = node.get(field);

                try {
                    switch (field) {
                        case "download":
                            // isNull is true only for an explicit JSON null. A missing field never
                            // reaches this loop and stays null in the builder.
                            builder.download = fieldValue.isNull() ? null : mDownloadParser.parse(fieldValue);
                            break;
                        case "titleMetadata":
                            builder.titleMetadata = fieldValue.isNull() ? null : mTitleMetadataParser.parse(fieldValue);
                            break;
                        case "consumption":
                            builder.consumption = fieldValue.isNull() ? null : mConsumptionParser.parse(fieldValue);
                            break;
                        case "acquisition":
                            builder.acquisition = fieldValue.isNull() ? null : mAcquisitionParser.parse(fieldValue);
                            break;
                        case "availabilityChanges":
                            builder.availabilityChanges = fieldValue.isNull() ? null : mAvailabilityChangesParser.parse(fieldValue);
                            break;
                        case "exceptions":
                            builder.exceptions = fieldValue.isNull() ? null : mExceptionListParser.parse(fieldValue);
                            break;
                        case "playbackExperience":
                            builder.playbackExperience = fieldValue.isNull() ? null : mPlaybackExperienceParser.parse(fieldValue);
                            break;
                    }
                } catch (final JsonContractException jce) {
                    // Same handling as the streaming path: the failing section stays unset, and
                    // the remaining fields are still parsed.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, field + " failed to parse when parsing TitleActionsDataResponse "
                            + "so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Any section that was absent, null or failed becomes Optional.absent() in the
            // constructor.
            return new TitleActionsDataResponse(builder);
        }
    }
    /**
     * Simple object builder
     */
    public static class Builder {

        public com.amazon.avtitleactionaggregationservice.model.download.Download download;

        public com.amazon.avtitleactionaggregationservice.model.metadata.TitleMetadata titleMetadata;

        public com.amazon.avtitleactionaggregationservice.model.consumptions.Consumption consumption;

        public com.amazon.avtitleactionaggregationservice.model.acquisitions.Acquisition acquisition;

        public com.amazon.avtitleactionaggregationservice.model.availabilitychanges.AvailabilityChanges availabilityChanges;

        /**
         * Receives the list decoded from the exceptions array, or null when that value was JSON
         * null or failed to parse.
         */
        public ImmutableList<TitleActionAggregationException> exceptions;

        public com.amazon.avtitleactionaggregationservice.model.detailpage.playback.PlaybackExperience playbackExperience;
    }
}
