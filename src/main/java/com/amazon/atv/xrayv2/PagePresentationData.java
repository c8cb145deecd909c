/*
 * Holds presentation settings for a page: a required version string plus an optional template id
 * and logo image. The nested Parser fills a mutable Builder from JSON, either from a streaming
 * JsonParser or from a JsonNode tree. It then hands the Builder to the constructor, which freezes
 * the values into final fields. Both parse paths wrap their work in a begin/end trace pair, log
 * and skip any field whose value breaks its contract, and insist on version before building.
 */
package com.amazon.atv.xrayv2;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Page presentation data
 */
public class PagePresentationData {

    /**
     * Required: the constructor throws NullPointerException if the builder's version is still
     * null.
     */
    @Nonnull
    public final String version;

    /**
     * Absent when the JSON omitted templateId, sent null, or the value failed to parse.
     */
    @Nonnull
    public final Optional<String> templateId;

    @Nonnull
    public final Optional<LogoImage> logoImage;

    /**
     * Reads the builder once, so reassigning its fields afterwards does not change this object.
     */
    public PagePresentationData(@Nonnull final Builder builder) {
        version = Preconditions.checkNotNull(builder.version, "Unexpected null field: version");
        templateId = Optional.fromNullable(builder.templateId);
        logoImage = Optional.fromNullable(builder.logoImage);
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        // An instanceof test rather than a class comparison, so an instance of a subclass can
        // compare equal to a plain instance.
        if (!(obj instanceof PagePresentationData)) {
            return false;
        }
        final PagePresentationData that = (PagePresentationData) obj;
        return Objects.equal(this.version, that.version) &&
                Objects.equal(this.templateId, that.templateId) &&
                Objects.equal(this.logoImage, that.logoImage);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields that equals compares, so equal objects always get equal
        // hashes.
        return Arrays.hashCode(new Object[] {
                version,
                templateId,
                logoImage
        });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("version", version)
                .add("templateId", templateId)
                .add("logoImage", logoImage)
                .toString();
    }

    /**
     * Builder for PagePresentationData
     */
    public static class Builder {
        /**
         * The builder's fields are public and unchecked; validation happens only in the
         * PagePresentationData constructor.
         */
        @Nullable
        public String version;
        @Nullable
        public String templateId;
        @Nullable
        public LogoImage logoImage;
    }

    /**
     * Parser for PagePresentationData
     */
    public static class Parser extends JacksonJsonParserBase<PagePresentationData> {
        /**
         * Built once per Parser and reused for every logoImage value parsed.
         */
        private final LogoImage.Parser mLogoImageParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mLogoImageParser = new LogoImage.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        @Override
        public PagePresentationData parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            // endTrace sits in finally, so the trace is closed even when parsing throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object _trace = proxy.beginTrace("PagePresentationData:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(_trace);
            }
        }

        @Nonnull
        @Override
        public PagePresentationData parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object _trace = proxy.beginTrace("PagePresentationData:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(_trace);
            }
        }

        @Nonnull
        private PagePresentationData parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Precondition: the parser must already sit on the object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                final JsonToken token = jp.getCurrentToken();
                switch (token) {
                    case FIELD_NAME: {
                        final String currentName = jp.getCurrentName();
                        // Moves from the field name onto its value. Each value parser must consume
                        // the whole value, so the next nextToken lands on the following field name
                        // or on the end of the object.
                        jp.nextToken();
                        final JsonToken currentValue = jp.getCurrentToken();
                        try {
                            switch (currentName) {
                                case "version":
                                    // A JSON null leaves the field null without calling the string
                                    // parser. A repeated key simply overwrites, so the last
                                    // occurrence wins.
                                    builder.version = currentValue == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                    break;
                                case "templateId":
                                    builder.templateId = currentValue == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                    break;
                                case "logoImage":
                                    builder.logoImage = currentValue == JsonToken.VALUE_NULL ? null : mLogoImageParser.parse(jp);
                                    break;
                                default:
                                    // Unknown fields are passed over with skipChildren, which
                                    // skips an object's or array's nested content. Scalars need no
                                    // skipping.
                                    jp.skipChildren();
                                    break;
                            }
                        } catch (final JsonContractException jce) {
                            // The failure is logged and swallowed, so only this field stays unset.
                            // For example, if templateId fails, version and logoImage are still
                            // read.
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, currentName + " failed to parse when parsing PagePresentationData so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // The only field checked after the loop. A missing, null or failed version is reported
            // here, naming this parser and the field.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new PagePresentationData(builder);
        }

        @Nonnull
        private PagePresentationData parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // The tree variant first rejects a non-object node. It needs no skipping step for
            // unknown keys, which the switch simply ignores.
            JsonParsingUtils.throwIfNotObject(node, "PagePresentationData");
            Builder builder = new Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String currentName = fieldNames.next();
                final JsonNode currentValue = node.get(currentName);
                try {
                    switch (currentName) {
                       case "version":
                            builder.version = currentValue.isNull() ? null : mStringParser.parse(currentValue);
                            break;
                        case "templateId":
                            builder.templateId = currentValue.isNull() ? null : mStringParser.parse(currentValue);
                            break;
                        case "logoImage":
                            builder.logoImage = currentValue.isNull() ? null : mLogoImageParser.parse(currentValue);
                            break;
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, currentName + " failed to parse when parsing PagePresentationData so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new PagePresentationData(builder);
        }
    }
}
