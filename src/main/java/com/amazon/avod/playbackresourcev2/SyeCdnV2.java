/*
 * Models one CDN entry of a Sye URL response: name, channel id, token and a list of frontend URLs,
 * each wrapped in Optional. The constructor is private, and within the class the nested Parser
 * builds instances. It reads a JSON object either as a tree or as a token stream into a Builder
 * and hands the frontendUrls array to a list parser of SyeFrontendUrl. Any key that fails to parse
 * is reported while the rest are kept. An explicit JSON null and a missing key both yield an
 * absent field.
 */
package com.amazon.avod.playbackresourcev2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.SyeFrontendUrl;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A CDN from SyeUrlsV2 response.
 *
 */
public class SyeCdnV2 {

    /**
     * The name of this Cdn.
     */
    public final Optional<String> mName;

    /**
     * Channel id corresponding to this Cdn.
     */
    public final Optional<String> mChannelId;

    /**
     * A collection of {@link SyeFrontendUrl} urls of this Cdn.
     */
    public final Optional<List<SyeFrontendUrl>> mFrontendUrls;

    /**
     * Token of this Cdn.
     */
    public final Optional<String> mToken;

    /**
     * Private, so only code inside this class, here the Parser, creates instances; each null
     * builder field becomes Optional.absent().
     */
    private SyeCdnV2(@Nonnull final Builder builder) {

        mName = Optional.fromNullable(builder.mName);
        mChannelId = Optional.fromNullable(builder.mChannelId);
        // An empty frontendUrls array gives a present Optional holding an empty list, unlike a
        // null or missing key, which gives absent.
        mFrontendUrls = Optional.fromNullable(builder.mFrontendUrls);
        mToken = Optional.fromNullable(builder.mToken);
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper str = MoreObjects.toStringHelper(this);
        str.add("name", mName);
        str.add("channelId", mChannelId);
        str.add("frontendUrls", mFrontendUrls);
        str.add("token", mToken);
        return str.toString();
    }

    /**
     * A builder to help construct {@link SyeCdnV2}s.
     */
    public static class Builder {

        /**
         * These keys are private to Builder yet readable by Parser, since both are nested in
         * SyeCdnV2.
         */
        private static final String NAME_RESPONSE_KEY = "name";
        private static final String CHANNELID_RESPONSE_KEY = "channelId";
        private static final String FRONTENDURLS_RESPONSE_KEY = "frontendUrls";
        private static final String TOKEN_RESPONSE_KEY = "token";

        public String mName;
        public String mChannelId;
        public List<SyeFrontendUrl> mFrontendUrls;
        public String mToken;

    }

    /**
     * A parser to help construct {@link SyeCdnV2}s.
     */
    public static class Parser extends PlaybackResourcesParserBase<SyeCdnV2> {

        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * Built per Parser from the same mapper and applied to the frontendUrls array, each
         * element going through SyeFrontendUrl.Parser.
         */
        private final ListParser<SyeFrontendUrl> mSyeFrontendUrlListParser;

        /**
         * Constructs a Parser.
         *
         * @param mapper JSON object mapper
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper, SyeCdnV2.class);

            mSyeFrontendUrlListParser =
                    ListParser.newParser(new SyeFrontendUrl.Parser(mapper));
        }

        @Override
        public SyeCdnV2 parseInternal(@Nonnull final JsonNode json)
                throws IOException, JsonContractException {

            // Fails before a builder is created when the node is not a JSON object.
            JsonParsingUtils.throwIfNotObject(json, SyeCdnV2.class.getSimpleName());

            Builder builder = new Builder();

            // Each key is handled once; keys not listed below are ignored, with no descent into
            // their values.
            for (Iterator<String> iter = json.fieldNames(); iter.hasNext();) {
                final String fieldName = iter.next();
                final JsonNode field = json.get(fieldName);

                try {
                    switch (fieldName) {
                        case Builder.NAME_RESPONSE_KEY:
                            builder.mName = !field.isNull() ? mStringParser.parse(field) : null;
                            break;
                        case Builder.CHANNELID_RESPONSE_KEY:
                            builder.mChannelId = !field.isNull() ? mStringParser.parse(field) : null;
                            break;
                        case Builder.FRONTENDURLS_RESPONSE_KEY:
                            // A null value stays null here rather than becoming an empty list.
                            builder.mFrontendUrls = !field.isNull() ?
                                    mSyeFrontendUrlListParser.parse(field) : null;
                            break;
                        case Builder.TOKEN_RESPONSE_KEY:
                            builder.mToken = !field.isNull() ? mStringParser.parse(field) : null;
                            break;
                        default:
                            // Unknown field
                    }

                } catch (JsonContractException e) {
                    // Contains only JsonContractException: the failing key is reported and left
                    // unset while later keys still parse, and other exceptions reach the caller.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing SyeCdnV2 so we may drop this from the"
                            + " response (if field was required). Will try to continue parsing.");
                }
            }

            return new SyeCdnV2(builder);
        }

        @Override
        public SyeCdnV2 parseInternal(@Nonnull final JsonParser jp)
            throws IOException {

        // Unlike SlateModel and SyeUrlResponseV2, there is no overload taking a caller's builder;
        // each call starts empty.
        SyeCdnV2.Builder builder = new SyeCdnV2.Builder();

        // Requires the parser to be on START_OBJECT; the loop then reads key/value pairs until
        // that object closes.
        JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

        for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token =
                jp.nextToken()) {

            if (token == JsonToken.FIELD_NAME) {
                final String fieldName = jp.getCurrentName();
                // Moves to the value token so VALUE_NULL can be told apart before a value parser
                // reads from the same position.
                jp.nextToken();
                JsonToken valueToken = jp.getCurrentToken();

                try {
                    switch (fieldName) {
                        case SyeCdnV2.Builder.NAME_RESPONSE_KEY:
                            builder.mName =
                                    valueToken != JsonToken.VALUE_NULL ? mStringParser.parse(jp) : null;
                            break;
                        case SyeCdnV2.Builder.CHANNELID_RESPONSE_KEY:
                            builder.mChannelId =
                                    valueToken != JsonToken.VALUE_NULL ? mStringParser.parse(jp) : null;
                            break;
                        case SyeCdnV2.Builder.FRONTENDURLS_RESPONSE_KEY:
                            // The list parser reads the array from the current token; a null value
                            // leaves frontend URLs absent.
                            builder.mFrontendUrls =
                                    valueToken != JsonToken.VALUE_NULL
                                    ? mSyeFrontendUrlListParser.parse(jp) : null;
                            break;
                        case SyeCdnV2.Builder.TOKEN_RESPONSE_KEY:
                            builder.mToken =
                                    valueToken != JsonToken.VALUE_NULL ? mStringParser.parse(jp) : null;
                            break;
                        // The tree parse has no such case, so it ignores "result" as an unknown
                        // key; this parse skips it the same way.
                        case "result":
                            // Skipped whole, so its closing brace does not end this object
                            jp.skipChildren();
                            break;
                        default:
                            // Skips an unknown nested object or array in full, keeping the stream
                            // aligned on this object's keys; a scalar needs no skipping.
                            jp.skipChildren();
                            // Unknown field
                    }

                } catch (JsonContractException e) {
                    // A key that appears twice is parsed twice, and the later successful value
                    // replaces the earlier one.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e,
                            fieldName
                                    + " failed to parse when parsing SyeCdnV2 so we may drop this from the response "
                                    + "(if field was required). Will try to continue parsing.");
                }
            }
        }
        return new SyeCdnV2(builder);
    }
    }
}
