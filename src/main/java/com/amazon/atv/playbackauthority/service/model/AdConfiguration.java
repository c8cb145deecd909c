/*
 * Holds an ad setting made of a boolean flag and an optional string-to-string map, and builds it
 * from JSON. The nested Parser accepts either a Jackson tree node or a streaming JsonParser, fills
 * a mutable Builder field by field, and hands that Builder to a constructor that copies it into
 * final fields. Both parse paths are wrapped in a trace begun and ended on ServiceTypesProxy,
 * report fields that break the contract instead of aborting, and ignore field names they do not
 * know.
 */
package com.amazon.atv.playbackauthority.service.model;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.android.tools.r8.GeneratedOutlineSupport;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class AdConfiguration {
    public final boolean showDynamicAd;
    /**
     * Absent both when the JSON omits the field and when it sends null, because the constructor
     * wraps the Builder's map with Optional.fromNullable.
     */
    public final Optional<ImmutableMap<String, String>> parameters;

    private AdConfiguration(Builder builder) {
        this.showDynamicAd = builder.showDynamicAd;
        this.parameters = Optional.fromNullable(builder.parameters);
    }

    /**
     * Two instances are equal when the flag and the Optional maps match; Optional compares the
     * wrapped maps by content, so two separately parsed identical objects are equal.
     */
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof AdConfiguration)) {
            return false;
        }
        AdConfiguration rhs = (AdConfiguration) other;
        return Objects.equal(Boolean.valueOf(this.showDynamicAd), Boolean.valueOf(rhs.showDynamicAd))
                && Objects.equal(this.parameters, rhs.parameters);
    }

    /**
     * Hashes exactly the two values equals compares, so equal objects always produce equal hash
     * codes.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[]{Boolean.valueOf(this.showDynamicAd), this.parameters});
    }

    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("showDynamicAd", this.showDynamicAd);
        helper.add("parameters", this.parameters);
        return helper.toString();
    }

    /**
     * The route through which Parser creates instances; it forwards the Builder to the private
     * constructor.
     */
    public AdConfiguration(Builder x0, Void x1) {
        this(x0);
    }

    public static class Parser extends JacksonJsonParserBase<AdConfiguration> {
        /**
         * Built once per Parser and reused on every parse call; it reads an object whose keys and
         * values are both strings.
         */
        private final MapParser<String, String> mAdParametersParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;
            this.mAdParametersParser = MapParser.newParser(stringParser, stringParser);
        }

        /**
         * Tree path: the whole object is already in memory, so unknown fields need no skipping and
         * fall to the default case. If the JSON repeats a key, the Jackson tree keeps only the
         * last value.
         */
        private AdConfiguration parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "AdConfiguration");
            Builder builder = new Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "showDynamicAd":
                            // A JSON null is turned into a contract error here, so the catch below
                            // reports it and showDynamicAd keeps its Builder default of false.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field showDynamicAd can't be null");
                            }
                            builder.showDynamicAd = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            break;
                        case "parameters":
                            builder.parameters = fieldNode.isNull() ? null : this.mAdParametersParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // A bad field is reported and skipped so the rest of the object can still be parsed
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            GeneratedOutlineSupport.outline26(fieldName,
                            " failed to parse when parsing AdConfiguration so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
            // Since showDynamicAd is a primitive, an absent field simply leaves it false; for
            // example {"parameters":{}} yields showDynamicAd=false with an empty parameters map.
            JsonParsingUtils.checkNotNull(builder.showDynamicAd, this, "showDynamicAd");
            return new AdConfiguration(builder, null);
        }

        /**
         * The trace name tells the streaming path apart from the tree path; endTrace sits in
         * finally so the trace closes even when parsing throws.
         */
        public AdConfiguration parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object handle = serviceTypesProxy.beginTrace("AdConfiguration:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(handle);
            }
        }

        public AdConfiguration parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object handle = serviceTypesProxy.beginTrace("AdConfiguration:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(handle);
            }
        }

        /**
         * Precondition: jp must already sit on the object's START_OBJECT token, which checkEqual
         * verifies before any field is read.
         */
        private AdConfiguration parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token = jp.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    // Moves from the field name onto its value so the value parsers below start on
                    // the right token.
                    jp.nextToken();
                    JsonToken valueToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "showDynamicAd":
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field showDynamicAd can't be null");
                                }
                                builder.showDynamicAd = SimpleParsers.parsePrimitiveBoolean(jp);
                                break;
                            case "parameters":
                                builder.parameters = valueToken == JsonToken.VALUE_NULL ? null : this.mAdParametersParser.parse(jp);
                                break;
                            default:
                                // Consumes a nested object or array of an unknown field as one
                                // unit; without this the loop would read the inner field names as
                                // if they belonged to AdConfiguration.
                                jp.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // A bad field is reported and skipped so the rest of the object can still be parsed
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                                GeneratedOutlineSupport.outline26(fieldName,
                                " failed to parse when parsing AdConfiguration so we may drop this from the response (if field was required). Will try to continue parsing."));
                    }
                }
                // Steps to the token after the value just handled; a repeated key is parsed again
                // and overwrites the earlier Builder value, so the last occurrence wins.
                token = jp.nextToken();
            }
            JsonParsingUtils.checkNotNull(builder.showDynamicAd, this, "showDynamicAd");
            return new AdConfiguration(builder, null);
        }
    }

    /**
     * Mutable holder filled by Parser and read once by the private constructor; fields never set
     * stay false and null.
     */
    public static class Builder {
        public ImmutableMap<String, String> parameters;
        public boolean showDynamicAd;
    }
}
