/*
 * Holds the two string maps taken from the startup config response, customerConfig and
 * deviceConfig, along with the streaming Parser that fills them. Parser walks the top-level
 * object, hands each known field to its own sub-parser through a mutable Builder, skips everything
 * else, and then builds the immutable result. Fields missing from the JSON keep the Builder's
 * empty-map defaults, so a response with neither section yields two empty maps.
 */
package com.amazon.avod.config.internal;

import com.amazon.avod.json.SimpleMapParser;
import com.amazon.avod.util.EmptyToNullFunction;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * An immutable class for holding the relevant parts of the getAppStartupConfig response.
 */
@Immutable
public class PlayerAppStartupConfigResponse {
    /**
     * Key-value pairs from the customerConfig section of the response
     */
    public final ImmutableMap<String, String> customerConfig;

    /**
     * Key-value pairs from the deviceConfig section of the response
     */
    public final ImmutableMap<String, String> deviceConfig;

    /**
     * Both maps come straight from the builder; a null in either fails here with the field name in
     * the message, so a sub-parser that returns null aborts the whole parse.
     */
    public PlayerAppStartupConfigResponse(@Nonnull final Builder builder) {
        customerConfig = Preconditions.checkNotNull(builder.customerConfig, "builder.customerConfig");
        deviceConfig = Preconditions.checkNotNull(builder.deviceConfig, "builder.deviceConfig");
    }

    public static class Parser implements JacksonJsonStreamParser<PlayerAppStartupConfigResponse> {
        private final DeviceConfigParser mDeviceConfigParser = new DeviceConfigParser();
        /**
         * customerConfig is read by this parser, set up with an EmptyToNullFunction. deviceConfig
         * goes through DeviceConfigParser, which keeps only its nested additionalConfig map.
         */
        private final SimpleMapParser mSimpleMapParser = new SimpleMapParser(new EmptyToNullFunction());

        @Override
        public PlayerAppStartupConfigResponse parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            final PlayerAppStartupConfigResponse.Builder builder = new PlayerAppStartupConfigResponse.Builder();

            // iterate through the top-level fields
            for (JsonToken token = jsonParser.nextToken(); JsonValidator.isInsideObject(token); token = jsonParser.nextToken()) {
                switch(token) {
                    case FIELD_NAME:
                        final String nextFieldName = jsonParser.getCurrentName();
                        // Moves past the field name onto its value; after the inner switch, the
                        // loop's nextToken steps beyond that value.
                        jsonParser.nextToken(); // skip to the value of this field
                        switch (nextFieldName) {
                            case "customerConfig":
                                builder.customerConfig = mSimpleMapParser.parse(jsonParser);
                                break;
                            case "deviceConfig":
                                builder.deviceConfig = mDeviceConfigParser.parse(jsonParser);
                                break;
                            default:
                                // Unknown fields are skipped whole, so a nested object under an
                                // unrecognized key cannot feed its inner field names into this
                                // loop.
                                jsonParser.skipChildren();
                                break;
                        }
                        break;
                    default:
                        break; // skip tokens we don't care about
                }
            }
            return new PlayerAppStartupConfigResponse(builder);
        }
    }

    public static class Builder {
        /**
         * Empty defaults mean a section absent from the response gives an empty map rather than
         * null.
         */
        public ImmutableMap<String, String> customerConfig = ImmutableMap.of();
        public ImmutableMap<String, String> deviceConfig = ImmutableMap.of();
    }
}
