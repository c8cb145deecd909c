/*
 * Holds the optional DAI and trickplay settings of a playable live manifest type and reads them
 * from JSON through a nested Parser. The Parser accepts either a streaming JsonParser or an
 * already built JsonNode tree. Both parse entry points wrap the work in a trace span and delegate
 * to a parseInternal overload, which fills a mutable Builder field by field and hands it to the
 * private constructor. The constructor turns each null builder field into an absent Optional. A
 * missing key, an explicit JSON null and a field whose nested parse threw a contract exception
 * therefore all look the same afterwards.
 */
package com.amazon.urlvending;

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

/**
 * Instances come only from the private constructor, so both fields are final Optionals that are
 * never null.
 */
public class PlayableLiveManifestTypeFeatures {
    public final Optional<DaiSettings> daiSettings;
    public final Optional<TrickplaySettings> trickplaySettings;

    private PlayableLiveManifestTypeFeatures(Builder builder) {
        this.trickplaySettings = Optional.fromNullable(builder.trickplaySettings);
        this.daiSettings = Optional.fromNullable(builder.daiSettings);
    }

    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof PlayableLiveManifestTypeFeatures)) {
            return false;
        }
        PlayableLiveManifestTypeFeatures playableLiveManifestTypeFeatures = (PlayableLiveManifestTypeFeatures) object;
        // Optionals compare by their contained settings, so two instances are equal when both
        // settings match or both are absent.
        if (!Objects.equal(this.trickplaySettings, playableLiveManifestTypeFeatures.trickplaySettings) || !Objects.equal(this.daiSettings, playableLiveManifestTypeFeatures.daiSettings)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal instances always get equal
        // hash codes.
        return Arrays.hashCode(new Object[]{this.trickplaySettings, this.daiSettings});
    }

    public String toString() {
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("trickplaySettings", this.trickplaySettings);
        stringHelper.add("daiSettings", this.daiSettings);
        return stringHelper.toString();
    }

    /**
     * Mutable holder filled by Parser; null in either field means absent, and a later assignment
     * to the same field replaces an earlier one.
     */
    public static class Builder {
        public DaiSettings daiSettings;
        public TrickplaySettings trickplaySettings;

        public Builder() {
        }
    }

    /**
     * One child parser per nested type is created once with the same ObjectMapper and reused for
     * every call.
     */
    public static class Parser extends JacksonJsonParserBase<PlayableLiveManifestTypeFeatures> {
        private final DaiSettings.Parser mDaiSettingsParser;
        private final TrickplaySettings.Parser mTrickplaySettingsParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            this.mDaiSettingsParser = new DaiSettings.Parser(objectMapper);
            this.mTrickplaySettingsParser = new TrickplaySettings.Parser(objectMapper);
        }

        public PlayableLiveManifestTypeFeatures parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // The token returned here must be passed back to endTrace; the finally block ends the
            // span even when parsing throws.
            Object beginTrace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("PlayableLiveManifestTypeFeatures:Parse");
            try {
                PlayableLiveManifestTypeFeatures parseInternal = parseInternal(jsonParser);
                return parseInternal;
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(beginTrace);
            }
        }

        public PlayableLiveManifestTypeFeatures parse(JsonNode jsonNode) throws IOException, JsonContractException {
            Object beginTrace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("PlayableLiveManifestTypeFeatures:ParseTree");
            try {
                PlayableLiveManifestTypeFeatures parseInternal = parseInternal(jsonNode);
                return parseInternal;
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(beginTrace);
            }
        }

        private PlayableLiveManifestTypeFeatures parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            // A node that is not an object is rejected with a contract exception before any field
            // is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "PlayableLiveManifestTypeFeatures");
            Builder builder = new Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String str = fieldNames.next();
                JsonNode jsonNode2 = jsonNode.get(str);
                try {
                    // 65535 is the largest char value and serves as the no-match marker; only 0
                    // and 1 select a field. The hash comparison is only a fast filter and the
                    // equals call decides, so a different name with a colliding hash still stays
                    // unmatched.
                    char c = 65535;
                    int hashCode = str.hashCode();
                    if (hashCode != -493332529) {
                        if (hashCode == 271704650 && str.equals("trickplaySettings")) {
                            c = 0;
                        }
                    } else if (str.equals("daiSettings")) {
                        c = 1;
                    }
                    // Keys other than the two known ones leave c at the marker and are ignored;
                    // nothing needs skipping because the tree is already built.
                    if (c == 0) {
                        // An explicit JSON null clears the field instead of calling the child
                        // parser, so the setting becomes absent rather than failing.
                        builder.trickplaySettings = jsonNode2.isNull() ? null : this.mTrickplaySettingsParser.parse(jsonNode2);
                    } else if (c == 1) {
                        builder.daiSettings = jsonNode2.isNull() ? null : this.mDaiSettingsParser.parse(jsonNode2);
                    }
                } catch (JsonContractException e) {
                    // A contract failure in one field is logged and swallowed so the remaining
                    // fields still load. The failing field keeps whatever the builder held before,
                    // which for a first occurrence is null and so ends up absent. Other
                    // IOExceptions are not caught and abort the whole parse.
                    ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(e, str + " failed to parse when parsing PlayableLiveManifestTypeFeatures so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new PlayableLiveManifestTypeFeatures(builder);
        }

        private PlayableLiveManifestTypeFeatures parseInternal(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The caller must leave the stream on the object's START_OBJECT token; this check
            // fails otherwise.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (true) {
                // Each pass advances one token, and the loop returns what it has collected as soon
                // as the validator says the token is no longer inside this object.
                JsonToken nextToken = jsonParser.nextToken();
                if (JsonValidator.isInsideObject(nextToken)) {
                    JsonToken jsonToken = nextToken;
                    if (jsonToken == JsonToken.FIELD_NAME) {
                        String currentName = jsonParser.getCurrentName();
                        // Steps from the field name onto its value so the null check and the child
                        // parser both start at the value token.
                        jsonParser.nextToken();
                        JsonToken currentToken = jsonParser.getCurrentToken();
                        try {
                            char c = 65535;
                            int hashCode = currentName.hashCode();
                            if (hashCode != -493332529) {
                                if (hashCode == 271704650 && currentName.equals("trickplaySettings")) {
                                    c = 0;
                                }
                            } else if (currentName.equals("daiSettings")) {
                                c = 1;
                            }
                            if (c == 0) {
                                builder.trickplaySettings = currentToken == JsonToken.VALUE_NULL ? null : this.mTrickplaySettingsParser.parse(jsonParser);
                            } else if (c != 1) {
                                // The value of an unknown key is skipped, including any nested
                                // object or array, so the next nextToken call lands on the
                                // following field rather than inside that value.
                                jsonParser.skipChildren();
                            } else {
                                builder.daiSettings = currentToken == JsonToken.VALUE_NULL ? null : this.mDaiSettingsParser.parse(jsonParser);
                            }
                        } catch (JsonContractException e) {
                            // Same recovery as the tree path: the error is logged and the loop
                            // reads on from wherever the child parser left the stream.
                            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                            serviceTypesProxy.exception(e, currentName + " failed to parse when parsing PlayableLiveManifestTypeFeatures so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                    }
                } else {
                    // With a duplicate key, the last value read wins because each match overwrites
                    // the builder field.
                    return new PlayableLiveManifestTypeFeatures(builder);
                }
            }
        }
    }
}
