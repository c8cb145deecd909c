/*
 * Turns a JSON object of live lookback settings into an immutable LiveLookbackMetadataResponse. It
 * can read either a JsonNode tree that is already built or a streaming JsonParser. Both paths fill
 * a mutable Builder one field at a time and then pass it to the constructor. The constructor wraps
 * the three string settings in Optional, while the offset stays a plain Period that may be null. A
 * field that fails with JsonContractException is reported and skipped, so parsing carries on.
 * Unknown field names are ignored by both paths.
 */
package com.amazon.avod.playbackresourcev2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.android.tools.r8.GeneratedOutlineSupport;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

import org.joda.time.Period;

public class LiveLookbackMetadataResponse {
    /**
     * Absent whenever the builder held null: the field was missing, was given as JSON null, or
     * never parsed successfully.
     */
    public final Optional<String> mLiveLookbackControl;
    public final Optional<String> mLiveLookbackRootMode;
    public final Optional<String> mLiveLookbackRoot;
    /**
     * Unlike the string settings this is not wrapped in Optional. Readers must handle null, which
     * results when the offset is missing, is JSON null, or failed to parse.
     */
    public final Period mLiveLookbackOffset;

    /**
     * Reads the builder's values once, at construction, so later assignments to the builder do not
     * reach this object. A null builder fails at once with NullPointerException.
     */
    public LiveLookbackMetadataResponse(@Nonnull Builder builder) {
        Preconditions.checkNotNull(builder, "builder");
        this.mLiveLookbackControl = Optional.fromNullable(builder.mLiveLookbackControl);
        this.mLiveLookbackRootMode = Optional.fromNullable(builder.mLiveLookbackRootMode);
        this.mLiveLookbackRoot = Optional.fromNullable(builder.mLiveLookbackRoot);
        this.mLiveLookbackOffset = builder.mLiveLookbackOffset;
    }

    public String toString() {
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("liveLookbackControl", this.mLiveLookbackControl);
        stringHelper.add("liveLookbackRootMode", this.mLiveLookbackRootMode);
        stringHelper.add("liveLookbackRoot", this.mLiveLookbackRoot);
        stringHelper.add("liveLookbackOffset", this.mLiveLookbackOffset);
        return stringHelper.toString();
    }

    /**
     * Mutable holder filled by both parse paths. Every field starts as null, which the constructor
     * turns into an absent Optional or a null offset.
     */
    public static class Builder {
        public String mLiveLookbackControl;
        public String mLiveLookbackRootMode;
        public String mLiveLookbackRoot;
        public Period mLiveLookbackOffset;
    }

    /**
     * Offers a tree route and a streaming route that apply the same mapping. Each maps a field
     * name to an index from 0 to 3, then stores the value for that index. Adding a field means
     * updating both switches in both parseInternal methods.
     */
    public static class Parser extends PlaybackResourcesParserBase<LiveLookbackMetadataResponse> {
        private static final String LIVE_LOOKBACK_CONTROL_FIELD_NAME = "liveLookbackControl";
        private static final String LIVE_LOOKBACK_ROOT_MODE_FIELD_NAME = "liveLookbackRootMode";
        private static final String LIVE_LOOKBACK_ROOT_FIELD_NAME = "liveLookbackRoot";
        private static final String LIVE_LOOKBACK_OFFSET_FIELD_NAME = "liveLookbackOffset";
        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper, LiveLookbackMetadataResponse.class);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * The node must be a JSON object: JsonParsingUtils.throwIfNotObject runs before the
         * builder is created, so the field loop only ever sees object members.
         */
        public LiveLookbackMetadataResponse parseInternal(@Nonnull JsonNode jsonNode)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "liveLookbackMetadata");
            LiveLookbackMetadataResponse.Builder builder = new LiveLookbackMetadataResponse.Builder();
            // Walks the object's own field names. An unrecognised name keeps fieldIndex at -1 and
            // falls through both switches without touching the builder.
            Iterator fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = (String) fieldNames.next();
                JsonNode node = jsonNode.get(fieldName);
                try {
                    int fieldIndex = -1;
                    switch (fieldName) {
                        case LIVE_LOOKBACK_CONTROL_FIELD_NAME:
                            fieldIndex = 0;
                            break;
                        case LIVE_LOOKBACK_ROOT_MODE_FIELD_NAME:
                            fieldIndex = 1;
                            break;
                        case LIVE_LOOKBACK_OFFSET_FIELD_NAME:
                            fieldIndex = 3;
                            break;
                        case LIVE_LOOKBACK_ROOT_FIELD_NAME:
                            fieldIndex = 2;
                            break;
                        default:
                            break;
                    }
                    String parse;
                    // Indices map to builder fields: 0 control, 1 root mode, 2 root, 3 offset. The
                    // case order in the first switch differs, but the numbers must match these
                    // cases.
                    switch (fieldIndex) {
                        case 0:
                            // A JSON null is stored as null instead of being passed to the string
                            // parser. For example, {"liveLookbackControl":null} gives an absent
                            // mLiveLookbackControl rather than an error.
                            if (!node.isNull()) {
                                parse = this.mStringParser.parse(node);
                            } else {
                                parse = null;
                            }
                            builder.mLiveLookbackControl = parse;
                            break;
                        case 1:
                            if (!node.isNull()) {
                                parse = this.mStringParser.parse(node);
                            } else {
                                parse = null;
                            }
                            builder.mLiveLookbackRootMode = parse;
                            break;
                        case 2:
                            if (!node.isNull()) {
                                parse = this.mStringParser.parse(node);
                            } else {
                                parse = null;
                            }
                            builder.mLiveLookbackRoot = parse;
                            break;
                        // The offset is read as a string and then handed to Joda's Period.parse in
                        // ISO-8601 form, so "PT30S" becomes a 30 second period. A malformed string
                        // throws IllegalArgumentException, which the JsonContractException handler
                        // below does not catch.
                        case 3:
                            builder.mLiveLookbackOffset =
                                    node.isNull() ? null : Period.parse(this.mStringParser.parse(node));
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException exception) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception,
                            GeneratedOutlineSupport.outline26(fieldName,
                                    " failed to parse when parsing LiveLookbackMetadata so we may drop this from the " +
                                            "response (if field was required). Will try to continue parsing."));
                }
            }
            return new LiveLookbackMetadataResponse(builder);
        }

        /**
         * The parser must already sit on the object's START_OBJECT token, and
         * JsonValidator.checkEqual checks this before the first nextToken.
         */
        public LiveLookbackMetadataResponse parseInternal(@Nonnull JsonParser jsonParser)
                throws IOException {
            LiveLookbackMetadataResponse.Builder builder = new LiveLookbackMetadataResponse.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            JsonToken token = jsonParser.nextToken();
            // The loop runs while JsonValidator.isInsideObject accepts the current token. The
            // nextToken at the bottom must land on the next field name, so every branch has to
            // leave the parser on the last token of the value it handled.
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    String currentName = jsonParser.getCurrentName();
                    // Moves from the field name onto its value, so that both the VALUE_NULL check
                    // and the string parser look at the value token.
                    jsonParser.nextToken();
                    JsonToken currentToken = jsonParser.getCurrentToken();
                    try {
                        String parse;
                        int fieldIndex = -1;
                        // A key that appears twice is read twice, and the later value overwrites
                        // the earlier one in the builder.
                        switch (currentName) {
                            case LIVE_LOOKBACK_CONTROL_FIELD_NAME:
                                fieldIndex = 0;
                                break;
                            case LIVE_LOOKBACK_ROOT_MODE_FIELD_NAME:
                                fieldIndex = 1;
                                break;
                            case LIVE_LOOKBACK_OFFSET_FIELD_NAME:
                                fieldIndex = 3;
                                break;
                            case LIVE_LOOKBACK_ROOT_FIELD_NAME:
                                fieldIndex = 2;
                                break;
                            default:
                                break;
                        }
                        switch (fieldIndex) {
                            case 0:
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    parse = this.mStringParser.parse(jsonParser);
                                } else {
                                    parse = null;
                                }
                                builder.mLiveLookbackControl = parse;
                                break;
                            case 1:
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    parse = this.mStringParser.parse(jsonParser);
                                } else {
                                    parse = null;
                                }
                                builder.mLiveLookbackRootMode = parse;
                                break;
                            case 2:
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    parse = this.mStringParser.parse(jsonParser);
                                } else {
                                    parse = null;
                                }
                                builder.mLiveLookbackRoot = parse;
                                break;
                            // Same ISO-8601 handling as the tree path: a null token leaves the
                            // offset null, and a malformed string escapes as
                            // IllegalArgumentException.
                            case 3:
                                builder.mLiveLookbackOffset = currentToken == JsonToken.VALUE_NULL ?
                                        null : Period.parse(this.mStringParser.parse(jsonParser));
                                break;
                            default:
                                // Unknown fields may hold objects or arrays. skipChildren jumps to
                                // the matching end token, so nested names are never taken for
                                // top-level fields; on a scalar value it leaves the parser where
                                // it is.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException exception) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception,
                                GeneratedOutlineSupport.outline26(currentName,
                                        " failed to parse when parsing LiveLookbackMetadata so we may drop this from the " +
                                                "response (if field was required). Will try to continue parsing."));
                    }
                }
                token = jsonParser.nextToken();
            }
            // Reached once the loop leaves the object; missing fields simply stay null in the
            // builder.
            return new LiveLookbackMetadataResponse(builder);
        }
    }
}
