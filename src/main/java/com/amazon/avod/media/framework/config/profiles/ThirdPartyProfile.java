/*
 * Holds a map from each profile name to a string of "manufacturer model" entries separated by ';'.
 * The nested Parser builds it from JSON whose keys become ThirdPartyProfileName constants and
 * whose values stay strings. ThirdPartyConfigurationProfile splits each value on ';' and compares
 * the trimmed entries, ignoring case, with the device's manufacturer and model.
 */
package com.amazon.avod.media.framework.config.profiles;

import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Map;

public class ThirdPartyProfile {
    private final Map<ThirdPartyProfileName, String> mProfileMap;

    public ThirdPartyProfile(final Map<ThirdPartyProfileName, String> profileMap) {
        // A null map throws NullPointerException here. The map is stored as given, without
        // copying.
        Preconditions.checkNotNull(profileMap, "profileMap");
        mProfileMap = profileMap;
    }

    /**
     * Returns the stored instance itself, so a caller's changes show in later reads.
     */
    public Map<ThirdPartyProfileName, String> getProfileMap() {
        return mProfileMap;
    }

    public static class Parser implements JacksonJsonParser<ThirdPartyProfile> {
        /**
         * Both parse overloads share this one map parser, so they yield the same profile for the
         * same JSON.
         */
        private final MapParser<ThirdPartyProfileName, String> mProfileMapParser = MapParser.newParser(
                new EnumParser<ThirdPartyProfileName>(ThirdPartyProfileName.class), new SimpleParsers.StringParser());

        /**
         * Parses the thirdPartyProfileJsonNode
         */
        @Override
        public ThirdPartyProfile parse(final JsonNode thirdPartyProfileJsonNode)
                throws IOException, JsonParseException, JsonContractException {
            return new ThirdPartyProfile(mProfileMapParser.parse(thirdPartyProfileJsonNode));
        }

        /**
         * Parses the thirdPartyProfileJsonParser
         */
        @Override
        public ThirdPartyProfile parse(final JsonParser thirdPartyProfileJsonParser)
                throws IOException, JsonParseException, JsonContractException {
            // This overload reads from a streaming parser and the other from an already built
            // tree; the result is the same.
            return new ThirdPartyProfile(mProfileMapParser.parse(thirdPartyProfileJsonParser));
        }
    }
}
