/*
 * Models the top-level live playback resources response as eight optional sections and parses it
 * from either a Jackson tree or a streaming parser. Both parse paths fill a mutable Builder one
 * key at a time, hand each known key's value to that section's own parser, and then pass the
 * Builder to the constructor, which wraps every field in an Optional. A section ends up absent
 * when its key is missing, its value is JSON null, or its parser throws JsonContractException;
 * such a failure is reported and parsing moves on to the next key. The streaming path may first
 * replace the network parser with one that reads a local JSON file, when the config turns the
 * override on and gives a non-empty path to a file that exists.
 */
package com.amazon.avod.playbackresourcev2;

import com.amazon.avod.content.config.PlaybackResourcesV2Config;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Playback Resources V2 Service top level field definitions.
 */
public class LivePlaybackResourcesResponse {

    /**
     * Each section is absent when its key was missing, its value was JSON null, or its parser
     * failed, so callers must check isPresent before reading it.
     */
    public final Optional<LivePlaybackUrls> mLivePlaybackUrls;
    public final Optional<RapidRecapResources> mRapidRecapResources;
    public final Optional<SyeUrlResponseV2> mSyeUrlResponseV2;
    public final Optional<LivePlaybackResourcesSessionResponse> mSession;
    public final Optional<XRayFragmentBaseV2> mXrayMetadata;
    public final Optional<AuditPingsResponseV2> mAuditPings;
    public final Optional<PlaybackData> mPlaybackData;
    public final Optional<Prsv2Error> mError;

    /**
     * Each Builder field is wrapped with fromNullable, so a null field becomes Optional.absent().
     * The section objects are stored as the same references, and later reassignments of Builder
     * fields do not change this object.
     */
    public LivePlaybackResourcesResponse(@Nonnull final LivePlaybackResourcesResponse.Builder builder) {
        Preconditions.checkNotNull(builder, "builder");
        mLivePlaybackUrls = Optional.fromNullable(builder.mLivePlaybackUrls);
        mRapidRecapResources = Optional.fromNullable(builder.mRapidRecapResources);
        mSyeUrlResponseV2 = Optional.fromNullable(builder.mSyeUrlResponseV2);
        mSession = Optional.fromNullable(builder.mSession);
        mXrayMetadata = Optional.fromNullable(builder.mXrayMetadata);
        mAuditPings = Optional.fromNullable(builder.mAuditPings);
        mPlaybackData = Optional.fromNullable(builder.mPlaybackData);
        mError = Optional.fromNullable(builder.mError);
    }

    @Override
    public String toString() {
        // The labels here do not all match the JSON keys: "xRayMetaData" is read from
        // "xrayMetadata", and "rapidRecapResources" is read from "rapidRecap".
        return MoreObjects.toStringHelper(this)
                .add("livePlaybackUrls", mLivePlaybackUrls)
                .add("rapidRecapResources", mRapidRecapResources)
                .add("session", mSession)
                .add("playbackData", mPlaybackData)
                .add("syeUrls", mSyeUrlResponseV2)
                .add("globalError", mError)
                .add("xRayMetaData", mXrayMetadata)
                .add("auditPings", mAuditPings)
                .toString();
    }

    /**
     * Builder for {@link LivePlaybackResourcesResponse}
     */
    @NotThreadSafe
    public static class Builder {

        /**
         * Every field starts as null, meaning not set; the parsers assign only the sections they
         * find, and the constructor turns the rest into absent Optionals.
         */
        public LivePlaybackUrls mLivePlaybackUrls;
        public RapidRecapResources mRapidRecapResources;
        public SyeUrlResponseV2 mSyeUrlResponseV2;
        public LivePlaybackResourcesSessionResponse mSession;
        public PlaybackData mPlaybackData;
        public XRayFragmentBaseV2 mXrayMetadata;
        public AuditPingsResponseV2 mAuditPings;
        public Prsv2Error mError;

    }
    /**
     * Parser to convert {@link JsonNode} to {@link LivePlaybackResourcesResponse}
     */
    public static class Parser extends PlaybackResourcesParserBase<LivePlaybackResourcesResponse> {
        /**
         * Both parse paths use these keys, so renaming one changes which JSON field fills the
         * matching Builder field in both the tree and the streaming case.
         */
        private static final String LIVE_PLAYBACK_URLS_RESPONSE_KEY = "livePlaybackUrls";
        private static final String RAPID_RECAP_RESOURCES_RESPONSE_KEY = "rapidRecap";
        private static final String SYE_URLS_RESPONSE_KEY = "syeUrls";
        private static final String SESSION_RESPONSE_KEY = "session";
        private static final String PLAYBACK_DATA_RESPONSE_KEY = "playbackData";
        private static final String XRAY_META_DATA_RESPONSE_KEY = "xrayMetadata";
        private static final String AUDIT_PINGS_RESPONSE_KEY = "auditPings";
        private static final String GLOBAL_ERROR_RESPONSE_KEY = "globalError";

        /**
         * Each sub-parser is created once in the constructor from the same ObjectMapper and reused
         * for every response this parser reads.
         */
        private final LivePlaybackUrls.Parser mLivePlaybackUrlsParser;
        private final RapidRecapResources.Parser mRapidRecapResourcesParser;
        private final SyeUrlResponseV2.Parser mSyeUrlsParser;
        private final LivePlaybackResourcesSessionResponse.Parser mLivePlaybackResourcesSessionResponseParser;
        private final PlaybackData.Parser mPlaybackDataParser;
        private final Prsv2Error.Parser mErrorParser;
        private final XRayFragmentBaseV2.Parser mXrayFragmentBaseParser;
        private final AuditPingsResponseV2.Parser mAuditPingsParser;
        /**
         * Read once from the singleton at construction; the streaming path still handles a null
         * value by going straight to the network response.
         */
        private final PlaybackResourcesV2Config mPRSv2Config;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper, LivePlaybackResourcesResponse.class);
            mLivePlaybackUrlsParser = new LivePlaybackUrls.Parser(objectMapper);
            mRapidRecapResourcesParser = new RapidRecapResources.Parser(objectMapper);
            mSyeUrlsParser = new SyeUrlResponseV2.Parser(objectMapper);
            mLivePlaybackResourcesSessionResponseParser = new LivePlaybackResourcesSessionResponse.Parser(objectMapper);
            mPlaybackDataParser = new PlaybackData.Parser(objectMapper);
            mErrorParser = new Prsv2Error.Parser(objectMapper);
            mXrayFragmentBaseParser = new XRayFragmentBaseV2.Parser(objectMapper);
            mAuditPingsParser = new AuditPingsResponseV2.Parser(objectMapper);
            mPRSv2Config = PlaybackResourcesV2Config.SingletonHolder.INSTANCE;
        }

        @Override
        public LivePlaybackResourcesResponse parseInternal(@Nonnull final JsonNode rootNode)
                throws IOException, JsonContractException {
            // A root that is not an object fails the whole parse here, before the per-field try,
            // so no partial response is returned.
            JsonParsingUtils.throwIfNotObject(rootNode, LivePlaybackResourcesResponse.class.getSimpleName());

            final Builder livePlaybackResponseBuilder = new Builder();

            // Iterate through all fields and parse if expected. Ignore unknown fields.
            final Iterator<String> fieldNamesIter = rootNode.fieldNames();
            // Field order in the JSON does not matter, because each key writes only its own
            // Builder field.
            while (fieldNamesIter.hasNext()) {
                final String property = fieldNamesIter.next();

                final JsonNode fieldNode = rootNode.get(property);
                // The try wraps a single field, so a JsonContractException from one section skips
                // only that assignment; that Builder field stays null and the remaining keys are
                // still parsed.
                try {
                    switch (property) {
                        case LIVE_PLAYBACK_URLS_RESPONSE_KEY:
                            // A JSON null is mapped straight to null rather than passed to the
                            // section parser, so an explicit null gives the same absent result as
                            // a missing key.
                            livePlaybackResponseBuilder.mLivePlaybackUrls = fieldNode.isNull()
                                    ? null
                                    : mLivePlaybackUrlsParser.parse(fieldNode);
                            break;
                        case RAPID_RECAP_RESOURCES_RESPONSE_KEY:
                            livePlaybackResponseBuilder.mRapidRecapResources = fieldNode.isNull()
                                    ? null
                                    : mRapidRecapResourcesParser.parse(fieldNode);
                            break;
                        case SYE_URLS_RESPONSE_KEY:
                            livePlaybackResponseBuilder.mSyeUrlResponseV2 = fieldNode.isNull()
                                    ? null
                                    : mSyeUrlsParser.parse(fieldNode);
                            break;
                        case SESSION_RESPONSE_KEY:
                            livePlaybackResponseBuilder.mSession = fieldNode.isNull()
                                    ? null
                                    : mLivePlaybackResourcesSessionResponseParser.parse(fieldNode);
                            break;
                        case PLAYBACK_DATA_RESPONSE_KEY:
                            livePlaybackResponseBuilder.mPlaybackData = fieldNode.isNull()
                                    ? null
                                    : mPlaybackDataParser.parse(fieldNode);
                            break;
                        case XRAY_META_DATA_RESPONSE_KEY:
                            livePlaybackResponseBuilder.mXrayMetadata = fieldNode.isNull()
                                    ? null
                                    : mXrayFragmentBaseParser.parse(fieldNode);
                            break;
                        case AUDIT_PINGS_RESPONSE_KEY:
                            livePlaybackResponseBuilder.mAuditPings = fieldNode.isNull()
                                    ? null
                                    : mAuditPingsParser.parse(fieldNode);
                            break;
                        case GLOBAL_ERROR_RESPONSE_KEY:
                            livePlaybackResponseBuilder.mError = fieldNode.isNull()
                                    ? null
                                    : mErrorParser.parse(fieldNode);
                            break;
                        // Unknown keys need no skipping here, because the whole tree is already in
                        // memory.
                        default:
                            // Ignore Unknown fields
                    }
                } catch (final JsonContractException parseException) {
                    // If optional field parse failure, log and allow rest of the fields to be
                    // fully populated.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(parseException,  property
                            + " failed to parse when parsing LivePlaybackResourcesResponse"
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                }
            }
            // The response is built even if every section failed or was missing, giving a response
            // whose Optionals are all absent.
            return new LivePlaybackResourcesResponse(livePlaybackResponseBuilder);
        }

        @Override
        public LivePlaybackResourcesResponse parseInternal(@Nonnull final JsonParser rootParser)
                throws IOException {

            // The Builder is shared by whichever parser is chosen below, file or network.
            final Builder livePlaybackResponseBuilder = new Builder();
            JsonParser parser;

            //Try to parse from file before reading from network stream
            if (mPRSv2Config != null) {
                // All three conditions must hold to read from a file: a non-null config, the
                // override flag set, and a non-empty path. The file must also exist; otherwise
                // rootParser is used unchanged.
                if (mPRSv2Config.mIsPRSv2ResponseOverrideEnabled.getValue()
                        && !mPRSv2Config.mPRSv2ResponseOverrideFilepath.getValue().isEmpty()) {
                    final JsonFactory jsonFactory = JacksonJsonFactoryCache.JSON_FACTORY;
                    final File jsonFile = new File(mPRSv2Config.mPRSv2ResponseOverrideFilepath.getValue());

                    if (jsonFile.exists()) {
                        JsonParser fileParser = null;
                        try {
                            // The file parser is created before parser is assigned, so a failure
                            // here leaves parser to be set to rootParser in the catch blocks.
                            fileParser = jsonFactory.createParser(jsonFile);
                            // Advancing once moves the file parser onto its first token, which the
                            // START_OBJECT check below requires, the same position rootParser is
                            // expected to be in.
                            fileParser.nextToken();
                            parser = fileParser;

                            DLog.logf("Successfully set PRSv2 service response overrride from file: %s",
                                    jsonFile.getAbsolutePath());

                        } catch (final JsonParseException e) {
                            if (fileParser != null) {
                                fileParser.close();
                            }
                            DLog.warnf("Error reading override file %s. Proceeding to read network response instead of override file",
                                    jsonFile.getAbsolutePath());
                            //Proceed to read network response
                            parser = rootParser;
                        } catch (final IOException e) {
                            if (fileParser != null) {
                                fileParser.close();
                            }
                            DLog.warnf("Error reading override file %s. Proceeding to read network response instead of override file",
                                    jsonFile.getAbsolutePath());
                            //Proceed to read network response
                            parser = rootParser;
                        }

                    } else {
                        //Proceed to read network response
                        parser = rootParser;
                    }
                } else {
                    //Proceed to read network response
                    parser = rootParser;
                }
            } else {
                //Proceed to read network response
                parser = rootParser;
            }

            // Whichever parser was chosen must be on START_OBJECT before field reading begins.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Each iteration starts on a FIELD_NAME, or on another token that
            // JsonValidator.isInsideObject uses to decide whether this object has ended.
            JsonToken token = parser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    String property = parser.getCurrentName();
                    // Moving to the value token lets a JSON null be detected here, and puts each
                    // section parser on the first token of its value.
                    JsonToken valueToken = parser.nextToken();
                    try {
                        switch (property) {
                            case LIVE_PLAYBACK_URLS_RESPONSE_KEY:
                                livePlaybackResponseBuilder.mLivePlaybackUrls
                                        = (valueToken == JsonToken.VALUE_NULL)
                                        ? null
                                        : mLivePlaybackUrlsParser.parse(parser);
                                break;
                            case RAPID_RECAP_RESOURCES_RESPONSE_KEY:
                                livePlaybackResponseBuilder.mRapidRecapResources
                                        = (valueToken == JsonToken.VALUE_NULL)
                                        ? null
                                        : mRapidRecapResourcesParser.parse(parser);
                                break;
                            case SYE_URLS_RESPONSE_KEY:
                                livePlaybackResponseBuilder.mSyeUrlResponseV2
                                        = (valueToken == JsonToken.VALUE_NULL)
                                        ? null
                                        : mSyeUrlsParser.parse(parser);
                                break;
                            case SESSION_RESPONSE_KEY:
                                livePlaybackResponseBuilder.mSession
                                        = (valueToken == JsonToken.VALUE_NULL)
                                        ? null
                                        : mLivePlaybackResourcesSessionResponseParser.parse(parser);
                                break;
                            case PLAYBACK_DATA_RESPONSE_KEY:
                                livePlaybackResponseBuilder.mPlaybackData
                                        = (valueToken == JsonToken.VALUE_NULL)
                                        ? null
                                        : mPlaybackDataParser.parse(parser);
                                break;
                            case XRAY_META_DATA_RESPONSE_KEY:
                                livePlaybackResponseBuilder.mXrayMetadata
                                        = (valueToken == JsonToken.VALUE_NULL)
                                        ? null
                                        : mXrayFragmentBaseParser.parse(parser);
                                break;
                            case AUDIT_PINGS_RESPONSE_KEY:
                                livePlaybackResponseBuilder.mAuditPings
                                        = (valueToken == JsonToken.VALUE_NULL)
                                        ? null
                                        : mAuditPingsParser.parse(parser);
                                break;
                            case GLOBAL_ERROR_RESPONSE_KEY:
                                livePlaybackResponseBuilder.mError
                                        = (valueToken == JsonToken.VALUE_NULL)
                                        ? null
                                        : mErrorParser.parse(parser);
                                break;
                            default:
                                // For an unknown key whose value is an object or array,
                                // skipChildren moves past the whole nested value so its inner
                                // field names are not read as top-level keys. For a scalar value
                                // it does nothing.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException parseException) {
                        // If optional field parse failure, log and allow rest of the fields to be
                        // fully populated.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(parseException, property
                                + " failed to parse when parsing LivePlaybackResourcesResponse"
                                + " so we may drop this from the response (if field was required)."
                                + " Will try to continue parsing.");
                    }
                }
                // Moves to the next field name or to the token that ends the object.
                token = parser.nextToken();
            }

            // Only a parser this method opened on the override file is closed here. rootParser
            // belongs to the caller, which must close it.
            if (rootParser != parser) {
                //force close the parser if we are parsing from file
                parser.close();
            }

            //Otherwise just proceed and let the caller close the parser
            return new LivePlaybackResourcesResponse(livePlaybackResponseBuilder);
        }
    }
}
