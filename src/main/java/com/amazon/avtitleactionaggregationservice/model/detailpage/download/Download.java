/*
 * Holds one download action as three optional parts (metadata, eligibility and entitlement
 * details) and builds it from JSON. Parser reads either a streaming JsonParser or an already built
 * JsonNode tree. Both routes fill a mutable Builder field by field, hand each known key to the
 * matching nested parser, and then freeze the Builder into an immutable Download. A
 * JsonContractException inside one field is reported and leaves only that field unset, so the
 * result can be partial instead of failing as a whole. A JSON null and a missing key both end up
 * as an absent Optional.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.download;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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

/** Model of a single download action. */
public class Download {
    /**
     * Never null references: each part is an Optional, absent when its key was missing, null in
     * JSON, or failed to parse.
     */
    public final Optional<DownloadMetadata> downloadMetadata;
    public final Optional<Eligibility> eligibility;
    public final Optional<EntitlementDetails> entitlementDetails;

    /** Private because this class can only be built with its {@link Download.Builder}. */
    private Download(@Nonnull final Download.Builder builder) {
        // fromNullable turns each builder slot still at null into Optional.absent() instead of
        // storing a null reference.
        this.downloadMetadata = Optional.fromNullable(builder.downloadMetadata);
        this.eligibility = Optional.fromNullable(builder.eligibility);
        this.entitlementDetails = Optional.fromNullable(builder.entitlementDetails);
    }

    /** This is a builder for {@link Download}. */
    public static class Builder {
        /**
         * Staging slots written only by Parser; null means no value was read, and a later write to
         * the same slot overwrites an earlier one.
         */
        public DownloadMetadata downloadMetadata;
        public Eligibility eligibility;
        public EntitlementDetails entitlementDetails;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof Download)) {
            return false;
        }

        Download other = (Download) o;
        // Compares the Optional wrappers, so two instances with all three parts absent are equal.
        return Objects.equal(this.downloadMetadata, other.downloadMetadata)
               && Objects.equal(this.eligibility, other.eligibility)
               && Objects.equal(this.entitlementDetails, other.entitlementDetails);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { this.downloadMetadata,
                                              this.eligibility,
                                              this.entitlementDetails,
        });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("downloadMetadata", downloadMetadata)
                .add("eligibility", eligibility)
                .add("entitlementDetails", entitlementDetails)
                .toString();
    }

    /** Provides a parser implementation of {@link Download}. */
    public static class Parser extends JacksonJsonParserBase<Download> {
        /**
         * One nested parser per known key, built once with the shared ObjectMapper and reused for
         * every Download this Parser reads.
         */
        private final DownloadMetadata.Parser mDownloadMetadataParser;
        private final Eligibility.Parser mEligibilityParser;
        private final EntitlementDetails.Parser mEntitlementDetailsParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mDownloadMetadataParser = new DownloadMetadata.Parser(objectMapper);
            mEntitlementDetailsParser = new EntitlementDetails.Parser(objectMapper);
            mEligibilityParser = new Eligibility.Parser(objectMapper);
        }

        @Nonnull
        @Override
        public Download parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace handle is closed in finally, so the trace ends even when parsing throws;
            // the tree route below uses the ParseTree label to tell the two apart.
            Object trace = proxy.beginTrace("Download:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public Download parse(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("Download:ParseTree");
            try {
                return parseInternal(json);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private Download parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Download.Builder builder = new Download.Builder();
            // Precondition: the caller must have positioned jp on the object's START_OBJECT token;
            // any other token fails this check before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Each nextToken advances one token, and the loop ends once isInsideObject rejects it;
            // tokens that are not field names, such as the end of a nested value just parsed, are
            // passed over.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = jp.getCurrentName();
                // Moves from the field name onto its value, so the null check and the nested
                // parser both see the value token.
                jp.nextToken();
                JsonToken currentToken = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "eligibility": {
                            // Example: {"eligibility": null} stores null here without calling the
                            // nested parser, so eligibility ends up absent; if the key appears
                            // twice, the later value replaces the earlier.
                            builder.eligibility = (currentToken != JsonToken.VALUE_NULL) ? mEligibilityParser.parse(jp) : null;
                            break;

                        }
                        case "entitlementDetails": {
                            builder.entitlementDetails = (currentToken != JsonToken.VALUE_NULL) ? mEntitlementDetailsParser.parse(jp) : null;
                            break;

                        }
                        case "downloadMetadata": {
                            builder.downloadMetadata = (currentToken != JsonToken.VALUE_NULL) ? mDownloadMetadataParser.parse(jp) : null;
                            break;

                        }
                        default: {
                            // For an unknown key, skipChildren passes over a whole nested object
                            // or array so the loop resumes at the next key; for a scalar it does
                            // nothing and the next nextToken moves past it.
                            jp.skipChildren();
                        }
                    }
                } catch(JsonContractException e) {
                    // Only JsonContractException is caught: the field keeps whatever value it had
                    // (null unless an earlier duplicate key set it), and parsing goes on;
                    // IOException and JsonParseException still propagate.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                    fieldName + " failed to parse when parsing Download so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new Download(builder);
        }

        @Nonnull
        private Download parseInternal(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            // Rejects a non-object node before any field is read and names Download in the
            // failure.
            JsonParsingUtils.throwIfNotObject(json, "Download");
            Download.Builder builder = new Download.Builder();
            // Object node keys are unique, so each field is visited at most once; keys outside the
            // switch match no case and are ignored, with nothing to skip because the tree is
            // already built.
            Iterator<String> iter = json.fieldNames();
            while (iter.hasNext()) {
                String fieldName = iter.next();
                JsonNode field = json.get(fieldName);
                try {
                    switch (fieldName) {
                        case "eligibility": {
                            builder.eligibility = !field.isNull() ? mEligibilityParser.parse(field) : null;
                            break;

                        }
                        case "entitlementDetails": {
                            builder.entitlementDetails = !field.isNull() ? mEntitlementDetailsParser.parse(field) : null;
                            break;

                        }
                        case "downloadMetadata": {
                            builder.downloadMetadata = !field.isNull() ? mDownloadMetadataParser.parse(field) : null;
                            break;

                        }
                    }
                } catch(JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                    fieldName + " failed to parse when parsing Download so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new Download(builder);
        }
    }

}
