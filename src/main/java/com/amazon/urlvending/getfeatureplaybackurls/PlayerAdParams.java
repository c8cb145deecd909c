/*
 * Carries ad settings for a player (a GDPR configuration, an advertising id, an ad-tracking
 * opt-out flag and a site section id) and builds them from JSON. The nested Parser takes either a
 * streaming JsonParser or a parsed JsonNode. Each entry point opens a trace and hands off to a
 * private parseInternal that fills a Builder. The private constructor turns that Builder into
 * immutable Optional fields. Nested gdprConfig objects go to GdprConfig.Parser, and the strings
 * and the flag go to shared simple parsers. Unrecognised keys are dropped, and a value that breaks
 * its contract is logged without stopping the rest of the object.
 */
package com.amazon.urlvending.getfeatureplaybackurls;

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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

public class PlayerAdParams {
    /**
     * Each field stays null unless the parser meets a non-null value for its key; on build, null
     * becomes Optional.absent().
     */
    public static class Builder {
        public GdprConfig gdprConfig;
        public String advertisingId;
        /**
         * Boxed, so a missing or null flag stays distinct from an explicit false.
         */
        public Boolean optOutAdTracking;
        public String siteSectionId;
    }
    
    /**
     * Reachable only from inside this class, here from the Parser; wrapping with fromNullable
     * means callers test isPresent() instead of checking for null.
     */
    private PlayerAdParams(Builder builder) {
        gdprConfig = Optional.fromNullable(builder.gdprConfig);
        advertisingId = Optional.fromNullable(builder.advertisingId);
        optOutAdTracking = Optional.fromNullable(builder.optOutAdTracking);
        siteSectionId = Optional.fromNullable(builder.siteSectionId);
    }
    
    public final  Optional<GdprConfig> gdprConfig;
    public final  Optional<String> advertisingId;
    public final  Optional<Boolean> optOutAdTracking;
    public final  Optional<String> siteSectionId;
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PlayerAdParams)) {
            return false;
        }
        PlayerAdParams other = (PlayerAdParams)obj;
        return com.google.common.base.Objects.equal(gdprConfig, other.gdprConfig) &&
                com.google.common.base.Objects.equal(advertisingId, other.advertisingId) &&
                com.google.common.base.Objects.equal(optOutAdTracking, other.optOutAdTracking) &&
                com.google.common.base.Objects.equal(siteSectionId, other.siteSectionId);
    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals, in a fixed order, so equal objects hash
        // alike.
        return java.util.Arrays.hashCode(new Object[]{
            gdprConfig,
            advertisingId,
            optOutAdTracking,
            siteSectionId
        });
    }

    @Override
    public String toString() {
        // Absent fields still appear in the output, shown as Optional.absent().
        com.google.common.base.MoreObjects.ToStringHelper helper = com.google.common.base.MoreObjects
                .toStringHelper(this);
        helper.add("gdprConfig", gdprConfig);
        helper.add("advertisingId", advertisingId);
        helper.add("optOutAdTracking", optOutAdTracking);
        helper.add("siteSectionId", siteSectionId);
        return helper.toString();
    }

    /**
     * Holds one sub-parser per value type, each created once per Parser and reused for every
     * object it reads; the single string parser serves both advertisingId and siteSectionId.
     */
    public static class Parser extends JacksonJsonParserBase<PlayerAdParams> {

        private final SimpleParsers.BooleanParser mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
        private final GdprConfig.Parser mGdprConfigParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mGdprConfigParser = new GdprConfig.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public PlayerAdParams parse(final JsonParser p)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally, so an IOException or a contract failure does not
            // leave it open.
            Object trace = proxy.beginTrace("PlayerAdParams:Parse");
            try {
                return parseInternal(p);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public PlayerAdParams parse(final JsonNode p)
                throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Tree entry point; the ParseTree label keeps it apart from streaming parses in the
            // trace.
            Object trace = proxy.beginTrace("PlayerAdParams:ParseTree");
            try {
                return parseInternal(p);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private PlayerAdParams parseInternal(final JsonParser p)
                throws IOException, JsonParseException, JsonContractException {
            PlayerAdParams.Builder builder = new PlayerAdParams.Builder();
            
            // Fails unless the parser is positioned on START_OBJECT, so callers must advance onto
            // the opening brace first.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);

            // loop until token equal to "}"
            while (JsonValidator.isInsideObject(p.nextToken())) {

                // Tokens other than field names are passed over without reading a value.
                if (p.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                String currentName = p.getCurrentName();
                // Steps onto the value token, which each branch below reads from.
                p.nextToken();
                JsonToken tokenAfterName = p.getCurrentToken();

                try {
                    switch (currentName) {
                        case "gdprConfig":
                            // VALUE_NULL is tested before dispatch, so a JSON null never reaches a
                            // sub-parser. For example, {"gdprConfig":null} leaves gdprConfig
                            // absent, and a later repeat of the key with an object would replace
                            // it.
                            builder.gdprConfig = tokenAfterName == JsonToken.VALUE_NULL ? null : mGdprConfigParser.parse(p);
                            break;
                        case "advertisingId":
                            builder.advertisingId = tokenAfterName == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                            break;
                        case "optOutAdTracking":
                            builder.optOutAdTracking = tokenAfterName == JsonToken.VALUE_NULL ? null : mBooleanParser.parse(p);
                            break;
                        case "siteSectionId":
                            builder.siteSectionId = tokenAfterName == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                            break;
                        default:
                            // An unknown key's nested content is skipped as a whole, which keeps
                            // the loop at this object's depth.
                            p.skipChildren();// skip objects/arrays if it is not useful
                            break;
                    }
                } catch (JsonContractException e) {
                    // Logs and continues, so one malformed value costs only that field and does
                    // not fail the whole object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName + " failed to parse when parsing " + "PlayerAdParams" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new PlayerAdParams(builder);
        } 

        private PlayerAdParams parseInternal(final JsonNode p)
                throws IOException, JsonContractException {
            // A non-object node is rejected here, before any field is read.
            JsonParsingUtils.throwIfNotObject(p, "PlayerAdParams");
            PlayerAdParams.Builder builder = new PlayerAdParams.Builder();

            Iterator<String> fields = p.fieldNames();

            while (fields.hasNext()) {
                String currentName = fields.next();
                // Values come straight from the tree, so no token positioning is needed and the
                // default case has nothing to skip.
                final JsonNode node = p.get(currentName);
                try {
                    switch (currentName) {
                        case "gdprConfig":
                            // isNull() is true only for an explicit JSON null; any other node goes
                            // to the sub-parser.
                            builder.gdprConfig = node.isNull() ? null : mGdprConfigParser.parse(node);
                            break;
                        case "advertisingId":
                            builder.advertisingId = node.isNull() ? null : mStringParser.parse(node);
                            break;
                        case "optOutAdTracking":
                            builder.optOutAdTracking = node.isNull() ? null : mBooleanParser.parse(node);
                            break;
                        case "siteSectionId":
                            builder.siteSectionId = node.isNull() ? null : mStringParser.parse(node);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Same per-key recovery as the streaming path: the builder field stays null
                    // and the key ends up absent.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName + " failed to parse when parsing " + "PlayerAdParams" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // An instance is built even when the object was empty or every field failed; then all
            // four fields are absent.
            return new PlayerAdParams(builder);
        } 
    }

}
