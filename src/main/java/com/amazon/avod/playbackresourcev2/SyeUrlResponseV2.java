/*
 * Models the SyeUrlsV2 part of a PRS V2 response: a list of CDN entries, duration and start time
 * as raw strings, a maximum bitrate and an optional error. The Parser fills a Builder from either
 * a JSON tree or a token stream, sending cdns to a list of SyeCdnV2 parsers and error to
 * Prsv2Error.Parser. It then passes the builder to the constructor, which wraps every field in
 * Optional. On the stream path a result key is parsed recursively into the same builder, so keys
 * nested under it land on the same response as top-level ones. Per-key contract failures are
 * reported and skipped.
 */
package com.amazon.avod.playbackresourcev2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * This class contains the SyeUrls information from a PRS V2 response.
 *
 * The listing of Cdns is held as a Guava {@link ImmutableList}.
 */
public class SyeUrlResponseV2 {

    /**
     * A collection of {@link SyeCdnV2} objects.
     */
    public final Optional<ImmutableList<SyeCdnV2>> mCdns;

    /**
     * Additional information about SyeUrls.
     */
    public final Optional<String> mDuration;
    /**
     * Parsed as a JSON integer; null or a missing key gives absent.
     */
    public final Optional<Integer> mMaxBitrateBps;
    /**
     * Like mDuration, kept as the string that was received; no time parsing happens here.
     */
    public final Optional<String> mStartTime;

    /**
     * Error included in the response, if any.
     */
    public final Optional<Prsv2Error> mError;

    /**
     * Public, unlike SyeCdnV2's constructor, so callers may build a response from a Builder they
     * filled by hand.
     */
    public SyeUrlResponseV2(@Nonnull final Builder builder) {

        // Make sure the builder is not null
        Preconditions.checkNotNull(builder, "builder");

        // A missing or null cdns key gives Optional.absent(), while an empty array gives a present
        // empty list.
        mCdns = Optional.fromNullable(builder.mCdns);

        mDuration = Optional.fromNullable(builder.mDuration);
        mMaxBitrateBps = Optional.fromNullable(builder.mMaxBitrateBps);
        mStartTime = Optional.fromNullable(builder.mStartTime);
        mError = Optional.fromNullable(builder.mError);
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper str = MoreObjects.toStringHelper(this);
        str.add("cdns", mCdns);
        str.add("duration", mDuration);
        str.add("maxBitrateBps", mMaxBitrateBps);
        str.add("startTime", mStartTime);
        str.add("error", mError);
        return str.toString();
    }

    /**
     * A builder to help construct {@link SyeUrlResponseV2}s.
     */
    public static class Builder {

        private static final String CDNS_RESPONSE_KEY = "cdns";
        private static final String ERROR_RESPONSE_KEY = "error";

        private static final String DURATION_RESPONSE_KEY = "duration";
        private static final String MAX_BITRATE_BPS_RESPONSE_KEY = "maxBitrateBps";
        private static final String STARTTIME_RESPONSE_KEY = "startTime";

        /**
         * Typed as ImmutableList; both parse paths assign the list parser's result to it directly.
         */
        public ImmutableList<SyeCdnV2> mCdns;
        public String mDuration;
        public Integer mMaxBitrateBps;
        public String mStartTime;
        public Prsv2Error mError;
    }

    /**
     * A parser to help construct {@link SyeUrlResponseV2}s.
     */
    public static class Parser extends PlaybackResourcesParserBase<SyeUrlResponseV2> {

        /**
         * Parses each element of the cdns array with a SyeCdnV2.Parser built on the same mapper.
         */
        private final ListParser<SyeCdnV2> mSyeUrlsCdnListParser;

        private final SimpleParsers.StringParser mStringParser;
        private final SimpleParsers.IntegerParser mIntegerParser;

        /**
         * Handles the nested error object; a failure there is contained like any other key.
         */
        private final Prsv2Error.Parser mErrorParser;

        /**
         * Constructs a Parser.
         *
         * @param mapper JSON object mapper
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper, SyeUrlResponseV2.class);
            mSyeUrlsCdnListParser =
                    ListParser.newParser(new SyeCdnV2.Parser(mapper));

            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;

            mErrorParser = new Prsv2Error.Parser(mapper);
        }

        @Override
        public SyeUrlResponseV2 parseInternal(@Nonnull final JsonNode json)
                throws IOException, JsonContractException {

            // A non-object root stops parsing before any builder field is touched.
            JsonParsingUtils.throwIfNotObject(json, SyeUrlResponseV2.class.getSimpleName());

            Builder builder = new Builder();

            // Walks keys once in node order; there is no result case here, so a result wrapper is
            // ignored and its inner keys are not read on this path.
            for (Iterator<String> iter = json.fieldNames(); iter.hasNext();) {
                final String fieldName = iter.next();
                final JsonNode field = json.get(fieldName);

                try {
                    switch (fieldName) {
                        case Builder.CDNS_RESPONSE_KEY:
                            builder.mCdns = !field.isNull() ?
                                    mSyeUrlsCdnListParser.parse(field) : null;
                            break;
                        case Builder.DURATION_RESPONSE_KEY:
                            builder.mDuration = !field.isNull() ? mStringParser.parse(field) : null;
                            break;
                        case Builder.MAX_BITRATE_BPS_RESPONSE_KEY:
                            builder.mMaxBitrateBps =
                                    !field.isNull() ? mIntegerParser.parse(field) : null;
                            break;
                        case Builder.STARTTIME_RESPONSE_KEY:
                            builder.mStartTime = !field.isNull() ? mStringParser.parse(field) : null;
                            break;
                        case Builder.ERROR_RESPONSE_KEY:
                            // The error is parsed independently of cdns, so one response can carry
                            // both CDN data and an error.
                            builder.mError = !field.isNull() ? mErrorParser.parse(field) : null;
                            break;
                        default:
                            // Unknown field
                    }

                } catch (JsonContractException e) {
                    // Only JsonContractException is caught: the key is reported, its builder field
                    // keeps its prior value, and the loop goes on, while other exceptions escape.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing SyeUrlResponseV2 so we may drop this from "
                            + "the response (if field was required). Will try to continue parsing.");
                }
            }

            return new SyeUrlResponseV2(builder);
        }

        @Override
        public SyeUrlResponseV2 parseInternal(@Nonnull final JsonParser jp)
                throws IOException {
            // Starts the stream parse with a fresh builder, which the result recursion below also
            // writes into.
            return parseInternal(jp, new Builder());
        }

        public SyeUrlResponseV2 parseInternal(@Nonnull final JsonParser jp, @Nonnull final Builder builder)
          throws IOException {

            // Required at each level, including the recursive call for result, whose value must
            // itself be an object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token =
                    jp.nextToken()) {

                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Steps onto the value so the VALUE_NULL test and the delegated parsers start
                    // at the value token.
                    jp.nextToken();
                    JsonToken valueToken = jp.getCurrentToken();

                    try {
                        switch (fieldName) {
                        case SyeUrlResponseV2.Builder.CDNS_RESPONSE_KEY:
                            builder.mCdns =
                                    valueToken != JsonToken.VALUE_NULL
                                            ? mSyeUrlsCdnListParser.parse(jp)
                                            : null;
                            break;
                        case SyeUrlResponseV2.Builder.DURATION_RESPONSE_KEY:
                            builder.mDuration =
                                    valueToken != JsonToken.VALUE_NULL ? mStringParser.parse(jp) : null;
                            break;
                        case SyeUrlResponseV2.Builder.MAX_BITRATE_BPS_RESPONSE_KEY:
                            builder.mMaxBitrateBps =
                                    valueToken != JsonToken.VALUE_NULL ? mIntegerParser.parse(jp) : null;
                            break;
                        case SyeUrlResponseV2.Builder.STARTTIME_RESPONSE_KEY:
                            builder.mStartTime =
                                    valueToken != JsonToken.VALUE_NULL ? mStringParser.parse(jp) : null;
                            break;
                        case SyeUrlResponseV2.Builder.ERROR_RESPONSE_KEY:
                            builder.mError =
                                    valueToken != JsonToken.VALUE_NULL ? mErrorParser.parse(jp) : null;
                            break;
                        case "result":
                            // Recurses with the same builder: for
                            // {"result":{"duration":"10"},"startTime":"x"} both duration and
                            // startTime end up set, and a key repeated after result overwrites the
                            // nested value. The returned response is discarded; only the builder's
                            // writes matter.
                            parseInternal(jp, builder);
                            break;
                        default:
                            // Skips the full value of an unknown key when it is an object or
                            // array, so the loop stays on this object's keys.
                            jp.skipChildren();
                            // Unknown field
                    }

                } catch (JsonContractException e) {
                    // Recovery matches the tree path; a repeated key is parsed again and the last
                    // successful value wins.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e,
                            fieldName
                                    + " failed to parse when parsing SyeUrlResponseV2 so we may drop this from the response "
                                    + "(if field was required). Will try to continue parsing.");
                }
                }
            }
            // Builds from the builder as it stands after this level, so the outermost call returns
            // the merged top-level and result keys.
            return new SyeUrlResponseV2(builder);
        }
    }
}
