/*
 * Holds the optional video quality, video material type and bookmark update time of a download and
 * reads them from JSON. Parser has two routes, a streaming JsonParser and a JsonNode tree. Both
 * match the keys bookmarkUpdateTime, videoMaterialType and videoQuality, convert each value with a
 * date parser or an enum parser, and store it in a Builder that is then frozen into an immutable
 * DownloadMetadata. A null, missing or unconvertible value leaves its Optional absent, and a
 * failure in one field does not stop the others from being read.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.download;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.avtitleactionaggregationservice.model.VideoMaterialType;
import com.amazon.avtitleactionaggregationservice.model.VideoQuality;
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
import java.util.Date;
import java.util.Iterator;

import javax.annotation.Nonnull;

/** Metadata of a download: video quality, video material type and bookmark update time. */
public class DownloadMetadata {
    /**
     * Never null references; absent means the key was missing, null, or failed to convert.
     */
    public final Optional<Date> bookmarkUpdateTime;
    public final Optional<VideoMaterialType> videoMaterialType;
    public final Optional<VideoQuality> videoQuality;

    /** Private because this class can only be built with its {@link DownloadMetadata.Builder}. */
    private DownloadMetadata(@Nonnull final DownloadMetadata.Builder builder) {
        // Assignment order does not matter here, because each builder slot maps to its own
        // Optional through fromNullable.
        this.videoQuality = Optional.fromNullable(builder.videoQuality);
        this.videoMaterialType = Optional.fromNullable(builder.videoMaterialType);
        this.bookmarkUpdateTime = Optional.fromNullable(builder.bookmarkUpdateTime);
    }

    /** This is a builder for {@link DownloadMetadata}. */
    public static class Builder {
        /**
         * Raw slots filled by Parser; each stays null until a non-null value converts.
         */
        public Date bookmarkUpdateTime;
        public VideoMaterialType videoMaterialType;
        public VideoQuality videoQuality;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof DownloadMetadata)) {
            return false;
        }

        DownloadMetadata other = (DownloadMetadata) o;
        // equals and hashCode both use all three fields, so equal objects hash equally.
        return Objects.equal(this.videoQuality, other.videoQuality)
               && Objects.equal(this.videoMaterialType, other.videoMaterialType)
               && Objects.equal(this.bookmarkUpdateTime, other.bookmarkUpdateTime);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { this.videoQuality,
                                              this.videoMaterialType,
                                              this.bookmarkUpdateTime,
        });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("videoQuality", videoQuality)
                .add("videoMaterialType", videoMaterialType)
                .add("bookmarkUpdateTime", bookmarkUpdateTime)
                .toString();
    }

    /** Provides a parser implementation of {@link DownloadMetadata}. */
    public static class Parser extends JacksonJsonParserBase<DownloadMetadata> {
        /**
         * Converters for the three fields; they need no ObjectMapper, so they are set up at
         * declaration and reused for every parse.
         */
        private final SimpleParsers.DateParser mDateTimeParser = SimpleParsers.DateParser.INSTANCE;
        private final EnumParser<VideoMaterialType> mVideoMaterialTypeParser = new EnumParser<>(VideoMaterialType.class);
        private final EnumParser<VideoQuality> mVideoQualityParser = new EnumParser<>(VideoQuality.class);

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        @Override
        public DownloadMetadata parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Traced under DownloadMetadata:Parse; endTrace in finally closes the trace even if
            // parsing throws.
            Object trace = proxy.beginTrace("DownloadMetadata:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public DownloadMetadata parse(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("DownloadMetadata:ParseTree");
            try {
                return parseInternal(json);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private DownloadMetadata parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            DownloadMetadata.Builder builder = new DownloadMetadata.Builder();
            // Precondition: jp must already be on START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = jp.getCurrentName();
                // Advances from the key to its value; the VALUE_NULL check and the converters read
                // this value token.
                jp.nextToken();
                JsonToken currentToken = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "bookmarkUpdateTime": {
                            // Example: {"bookmarkUpdateTime": null, "videoQuality": ...} leaves
                            // the time null, so it becomes absent, while videoQuality is still
                            // converted.
                            builder.bookmarkUpdateTime = (currentToken != JsonToken.VALUE_NULL) ? mDateTimeParser.parse(jp) : null;
                            break;

                        }
                        case "videoMaterialType": {
                            builder.videoMaterialType = (currentToken != JsonToken.VALUE_NULL) ? mVideoMaterialTypeParser.parse(jp) : null;
                            break;

                        }
                        case "videoQuality": {
                            builder.videoQuality = (currentToken != JsonToken.VALUE_NULL) ? mVideoQualityParser.parse(jp) : null;
                            break;

                        }
                        default: {
                            // For an unknown key, skipChildren skips a nested object or array; a
                            // scalar is passed by the next nextToken.
                            jp.skipChildren();
                        }
                    }
                } catch(JsonContractException e) {
                    // A conversion that raises JsonContractException is reported and leaves only
                    // that field unset; the loop then continues with the next token.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                    fieldName + " failed to parse when parsing DownloadMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new DownloadMetadata(builder);
        }

        @Nonnull
        private DownloadMetadata parseInternal(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            // Rejects a non-object node up front and names DownloadMetadata in the error.
            JsonParsingUtils.throwIfNotObject(json, "DownloadMetadata");
            DownloadMetadata.Builder builder = new DownloadMetadata.Builder();
            Iterator<String> iter = json.fieldNames();
            // Iterates the tree's unique keys; keys not listed in the switch are ignored.
            while (iter.hasNext()) {
                String fieldName = iter.next();
                JsonNode field = json.get(fieldName);
                try {
                    switch (fieldName) {
                        case "bookmarkUpdateTime": {
                            // isNull is checked before conversion, so a JSON null node never
                            // reaches the converter.
                            builder.bookmarkUpdateTime = !field.isNull() ? mDateTimeParser.parse(field) : null;
                            break;

                        }
                        case "videoMaterialType": {
                            builder.videoMaterialType = !field.isNull() ? mVideoMaterialTypeParser.parse(field) : null;
                            break;

                        }
                        case "videoQuality": {
                            builder.videoQuality = !field.isNull() ? mVideoQualityParser.parse(field) : null;
                            break;

                        }
                    }
                } catch(JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                    fieldName + " failed to parse when parsing DownloadMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new DownloadMetadata(builder);
        }
    }

}
