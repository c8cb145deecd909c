/*
 * Describes one trickplay URL entry with optional resolution, cdn and url strings, and reads it
 * from JSON either token by token or from a JsonNode tree. Each public parse call opens a trace on
 * the ServiceTypesProxy singleton, delegates to a parseInternal variant that fills a Builder, and
 * closes the trace in finally. The private constructor turns unset or null Builder fields into
 * absent Optionals, so each field may be missing independently. GetTrickplayUrlsResponse wraps
 * this parser in a ListParser to read its trickplayUrls array.
 */
package com.amazon.urlvending.trickplay;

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

/**
 * Class representing TrickplayUrl.
 */
public class TrickplayUrl {
    /**
     * Kept as a raw string; it is not checked against any set of allowed values.
     */
    public final Optional<String> resolution;
    public final Optional<String> cdn;
    /**
     * All three fields are independent: an entry may carry a url with no cdn or resolution, so
     * callers must test each Optional separately.
     */
    public final Optional<String> url;

    private TrickplayUrl(Builder builder) {
        this.resolution = Optional.fromNullable(builder.resolution);
        this.cdn = Optional.fromNullable(builder.cdn);
        this.url = Optional.fromNullable(builder.url);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TrickplayUrl)) {
            return false;
        }
        TrickplayUrl other = (TrickplayUrl) obj;
        // Compares all three Optionals by content, so two entries with the same strings are equal
        // regardless of JSON key order.
        return  Objects.equal(resolution, other.resolution) &&
                Objects.equal(cdn, other.cdn) &&
                Objects.equal(url, other.url);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal entries hash alike in sets and map keys.
        return Arrays.hashCode(new Object[]{
                resolution,
                cdn,
                url
        });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper toString = MoreObjects.toStringHelper(this);
        toString.add("resolution", resolution);
        toString.add("cdn", cdn);
        toString.add("url", url);
        return toString.toString();
    }

    /**
     * Public mutable fields filled by Parser; any field never assigned stays null and becomes
     * absent.
     */
    public static class Builder {
        public String resolution;
        public String cdn;
        public String url;
    }

    /**
     * Json parser for TrickplayUrl.
     */
    public static class Parser extends JacksonJsonParserBase<TrickplayUrl> {
        /**
         * Refers to the same StringParser singleton as mStringParser, so resolution is parsed
         * exactly like cdn and url.
         */
        private final SimpleParsers.StringParser mTrickplayResolutionParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public TrickplayUrl parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Ending the trace in finally closes it even when parseInternal throws.
            Object interSvcCallLog = proxy.beginTrace("TrickplayUrl:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(interSvcCallLog);
            }
        }

        @Override
        public TrickplayUrl parse(final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object interSvcCallLog = proxy.beginTrace("TrickplayUrl:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(interSvcCallLog);
            }
        }

        /**
         * Requires the parser to be on START_OBJECT, then reads keys until isInsideObject reports
         * the closing token. For {} all three fields come back absent.
         */
        private TrickplayUrl parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // advance from START_OBJECT to FIELD_NAME (or END_OBJECT)
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                JsonToken token = jp.getCurrentToken();
                if (token != JsonToken.FIELD_NAME) {
                    // Skip all non field name tokens
                    continue;
                }
                // Captured before advancing, since nextToken moves the parser onto the value.
                final String fieldName = jp.getCurrentName();
                // move to value
                jp.nextToken();
                final JsonToken fieldToken = jp.getCurrentToken();
                try{
                    switch (fieldName) {
                        case "resolution":
                            // An explicit null clears any value set by an earlier duplicate key,
                            // matching the result for a missing key.
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                builder.resolution = null;
                                break;
                            }
                            // Any JsonContractException raised here is caught below, and
                            // resolution keeps its prior value.
                            builder.resolution = mTrickplayResolutionParser.parse(jp);
                            break;
                        case "cdn":
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                builder.cdn = null;
                                break;
                            }
                            builder.cdn = mStringParser.parse(jp);
                            break;
                        case "url":
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                builder.url = null;
                                break;
                            }
                            builder.url = mStringParser.parse(jp);
                            break;
                        // skipChildren passes over an unknown object or array whole, so its inner
                        // keys are not read as fields of this entry.
                        default:
                            // extra fields are skipped
                            jp.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // Only contract errors are logged and skipped. IOException and
                    // JsonParseException still end the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TrickplayUrl so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Returns an entry even if every field failed, giving three absent values rather than
            // an exception.
            return new TrickplayUrl(builder);
        }

        private TrickplayUrl parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // A non-object node fails the whole parse here, before any field is examined.
            JsonParsingUtils.throwIfNotObject(node, "TrickplayUrl");
            final Builder builder = new Builder();
            final Iterator<String> fieldIter = node.fieldNames();
            while (fieldIter.hasNext()) {
               final String fieldName = fieldIter.next();
               // A name from fieldNames always resolves, so fieldValue is non-null, and a JSON
               // null is detected with isNull().
               final JsonNode fieldValue = node.get(fieldName);
               try{
                   switch (fieldName) {
                        case "resolution":
                            if (fieldValue.isNull()) {
                                builder.resolution = null;
                                break;
                            }
                            builder.resolution = mTrickplayResolutionParser.parse(fieldValue);
                            break;
                        case "cdn":
                            if (fieldValue.isNull()) {
                                builder.cdn = null;
                                break;
                            }
                            builder.cdn = mStringParser.parse(fieldValue);
                            break;
                        case "url":
                            if (fieldValue.isNull()) {
                                builder.url = null;
                                break;
                            }
                            builder.url = mStringParser.parse(fieldValue);
                            break;
                       // Nothing needs skipping in a tree, so unknown keys are passed over.
                       default:
                            // extra fields are ignored
                            break;
                   }
               } catch (JsonContractException ex) {
                   ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing TrickplayUrl so we may drop this from the response (if field was required). Will try to continue parsing.");
               }
            }
            // As in the streaming path, field failures leave the matching Optional absent instead
            // of failing the entry.
            return new TrickplayUrl(builder);
        }
    }
}
