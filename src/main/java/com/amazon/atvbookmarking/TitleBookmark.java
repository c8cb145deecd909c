/*
 * Turns bookmark JSON into an immutable value whose seven fields are Optionals, each absent when
 * the matching Builder field was left null. Parser accepts either a streaming JsonParser or an
 * already-read JsonNode tree. Each entry point opens a trace, fills a fresh Builder key by key,
 * and closes the trace in a finally block. JSON null leaves a field absent, and unrecognised keys
 * are ignored. A JsonContractException on one key is reported and that field stays unset while the
 * rest keep parsing. equals, hashCode and toString all cover the same seven fields.
 */
package com.amazon.atvbookmarking;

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
import java.util.Date;
import java.util.Iterator;

/**
 * A bookmarked playback position for a title.
 */
public class TitleBookmark {

	@Deprecated
    public final Optional<String> asin;

    @Deprecated
    public final Optional<Long> titleLengthSec;

    /**
     * Timecode for this bookmark, in seconds.
     */
    public final Optional<Long> timecodeSec;

    public final Optional<Date> epochUtc;

    public final Optional<Date> updateTime;

	@Deprecated
    public final Optional<String> parentAsin;

    public final Optional<String> titleId;

    /**
     * Wraps each Builder field once with fromNullable, so null becomes absent. Later Builder
     * changes do not reach this instance, though Date objects are shared by reference, not copied.
     */
    private TitleBookmark(Builder builder) {
        this.asin = Optional.fromNullable(builder.asin);
        this.epochUtc = Optional.fromNullable(builder.epochUtc);
        this.parentAsin = Optional.fromNullable(builder.parentAsin);
        this.updateTime = Optional.fromNullable(builder.updateTime);
        this.timecodeSec = Optional.fromNullable(builder.timecodeSec);
        this.titleId = Optional.fromNullable(builder.titleId);
        this.titleLengthSec = Optional.fromNullable(builder.titleLengthSec);
    }

    /**
     * Public mutable holder with no validation; every field starts null. Because the TitleBookmark
     * constructor is private, only code nested in TitleBookmark, such as Parser, can turn a
     * Builder into a bookmark. An untouched Builder yields a bookmark with every field absent.
     */
    public static class Builder {
        @Deprecated
        public String asin;
        @Deprecated
        public Long titleLengthSec;
        public Long timecodeSec;
        public Date updateTime;
        public Date epochUtc;
        @Deprecated
        public String parentAsin;
        public String titleId;
    }

    /**
     * Compares the Optional wrappers, so two absent fields count as equal. A present field never
     * equals an absent one, even when the other fields match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof TitleBookmark)) { return false; }

        TitleBookmark other = (TitleBookmark) obj;
        return Objects.equal(this.asin, other.asin)
            && Objects.equal(this.epochUtc, other.epochUtc)
            && Objects.equal(this.parentAsin, other.parentAsin)
            && Objects.equal(this.updateTime, other.updateTime)
            && Objects.equal(this.timecodeSec, other.timecodeSec)
            && Objects.equal(this.titleId, other.titleId)
            && Objects.equal(this.titleLengthSec, other.titleLengthSec);
    }

	@Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, keeping equal bookmarks on equal hash
        // codes.
        return Arrays.hashCode(new Object[]{ asin, epochUtc, parentAsin, updateTime, timecodeSec, titleId, titleLengthSec });
    }

    @Override
    public String toString() {
        // Prints the Optional wrappers themselves, so absent and present values show in Optional's
        // own form.
        return MoreObjects.toStringHelper(this)
            .add("asin", asin)
            .add("epochUtc", epochUtc)
            .add("parentAsin", parentAsin)
            .add("updateTime", updateTime)
            .add("timecodeSec", timecodeSec)
            .add("titleId", titleId)
            .add("titleLengthSec", titleLengthSec)
            .toString();
    }

    /**
     * Provides the ability to parse JSON string data into <code>TitleBookmark</code>
     * objects.
     */
    public static class Parser extends JacksonJsonParserBase<TitleBookmark> {

        /**
         * Stateless shared parser instances, held once per Parser and reused for every field.
         */
        private final SimpleParsers.DateParser mDateParser = SimpleParsers.DateParser.INSTANCE;
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.LongParser mLongParser = SimpleParsers.LongParser.INSTANCE;

        public Parser(ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        public TitleBookmark parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // endTrace sits in finally so the trace is closed even when parsing throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("TitleBookmark:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public TitleBookmark parse(JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("TitleBookmark:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Builds from an in-memory tree, so unknown keys need no skipping; they match no case and
         * are passed over.
         */
        private TitleBookmark parseInternal(JsonNode tree) throws IOException,
                JsonContractException {
            // Runs before the Builder is made, so any failure here happens before a single field
            // is read.
            JsonParsingUtils.throwIfNotObject(tree, "TitleBookmark");
            TitleBookmark.Builder builder = new TitleBookmark.Builder();
            Iterator<String> fields = tree.fieldNames();
            while(fields.hasNext()) {
                 final String fieldName = fields.next();
                 JsonNode child = tree.get(fieldName);
                 // The try wraps one key at a time. A contract failure on this key is logged and
                 // the loop continues, leaving the Builder field null, which becomes absent.
                 // IOException is not caught and ends the whole parse.
                 try {
                    switch (fieldName) {
                        case "asin":
                            // Null is checked before a typed parser runs. For example,
                            // {"timecodeSec": null, "titleId": "x"} gives an absent timecodeSec
                            // and a present titleId "x".
                            builder.asin = ((child.isNull())
                                ? null
                                : mStringParser.parse(child));
                            break;

                        case "titleLengthSec":
                            builder.titleLengthSec = ((child.isNull())
                                ? null
                                : mLongParser.parse(child));
                            break;

                        case "timecodeSec":
                            builder.timecodeSec = ((child.isNull())
                                ? null
                                : mLongParser.parse(child));
                            break;

                        case "updateTime":
                            builder.updateTime = ((child.isNull())
                                ? null
                                : mDateParser.parse(child));
                            break;

                        case "epochUtc":
                            builder.epochUtc = ((child.isNull())
                                ? null
                                : mDateParser.parse(child));
                            break;

                        case "parentAsin":
                            builder.parentAsin = ((child.isNull())
                                ? null
                                : mStringParser.parse(child));
                            break;

                        case "titleId":
                            builder.titleId = ((child.isNull())
                                ? null
                                : mStringParser.parse(child));
                            break;
                    }
                 } catch (JsonContractException e) {
                     ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TitleBookmark so we may drop this from the response (if field was required). Will try to continue parsing.");
                 }
            }
            // Returned even if every key failed or none matched; the result then has all fields
            // absent.
            return new TitleBookmark(builder);
        }

        /**
         * Streaming variant of the same field mapping, which reads the tokens one at a time.
         */
        private TitleBookmark parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            TitleBookmark.Builder builder = new TitleBookmark.Builder();
            String fieldName;
            JsonToken token;

            // Precondition: the caller must already have advanced the parser onto the object's
            // opening token, since this method reads the current token before calling nextToken.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Each pass pulls one token. The loop ends once JsonValidator.isInsideObject rejects a
            // token.
            while (JsonValidator.isInsideObject(token=parser.nextToken())) {
                // Only field names start a key/value pair; any other token reaching this point is
                // stepped over.
                if (token != JsonToken.FIELD_NAME) continue;
                fieldName = parser.getCurrentName();
                // Moves onto the value. The typed parsers below read from this current token, and
                // innerToken serves only for the null check.
                JsonToken innerToken = parser.nextToken();
                try {
                    switch (fieldName) {
                        // A key that appears twice is parsed twice, and the later value overwrites
                        // the earlier one in the Builder.
                        case "asin":
                            builder.asin = ((innerToken == JsonToken.VALUE_NULL)
                                ? null
                                : mStringParser.parse(parser));
                            break;

                        case "titleLengthSec":
                            builder.titleLengthSec = ((innerToken == JsonToken.VALUE_NULL)
                                ? null
                                : mLongParser.parse(parser));
                            break;

                        case "timecodeSec":
                            builder.timecodeSec = ((innerToken == JsonToken.VALUE_NULL)
                                ? null
                                : mLongParser.parse(parser));
                            break;

                        case "updateTime":
                            builder.updateTime = ((innerToken == JsonToken.VALUE_NULL)
                                ? null
                                : mDateParser.parse(parser));
                            break;

                        case "epochUtc":
                            builder.epochUtc = ((innerToken == JsonToken.VALUE_NULL)
                                ? null
                                : mDateParser.parse(parser));
                            break;

                        case "parentAsin":
                            builder.parentAsin = ((innerToken == JsonToken.VALUE_NULL)
                                ? null
                                : mStringParser.parse(parser));
                            break;

                        case "titleId":
                            builder.titleId = ((innerToken == JsonToken.VALUE_NULL)
                                ? null
                                : mStringParser.parse(parser));
                            break;

                        default:
                            // For an unknown key whose value is an object or array, this skips
                            // past the whole value, while a scalar value needs no skipping.
                            // Without it, {"meta": {"titleId": "y"}} would be walked token by
                            // token and set titleId to "y" as if it belonged to this bookmark.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TitleBookmark so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new TitleBookmark(builder);
        }
    }
}
