/*
 * Reads a JSON object, starting at its opening brace, and keeps only the string map under the
 * "additionalConfig" field, skipping every other field. The result is never null: when that field
 * is missing, the shared empty map is returned.
 */
package com.amazon.avod.config.internal;

import com.amazon.avod.json.KeyValueEntryParser;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

public class DeviceConfigParser implements JacksonJsonStreamParser<ImmutableMap<String, String>> {
    private static final String ADDITIONAL_CONFIG_FIELD = "additionalConfig";
    public static final ImmutableMap<String, String> EMPTY_MAP = ImmutableMap.of();
    public final KeyValueEntryParser mMapParser = new KeyValueEntryParser();

    @Override
    public ImmutableMap<String, String> parse(JsonParser jsonParser) throws IOException, JsonContractException {
        // The parser must already sit on the object's opening brace, or the contract check fails
        // before anything is read.
        JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

        ImmutableMap<String, String> maybeMap = null;

        JsonToken token = jsonParser.nextToken();
        while (JsonValidator.isInsideObject(token)) {
            if (token == JsonToken.FIELD_NAME) {
                final String fieldName = jsonParser.getCurrentName();
                jsonParser.nextToken(); // skip to value

                if (ADDITIONAL_CONFIG_FIELD.equals(fieldName)) {
                    maybeMap = mMapParser.parse(jsonParser);
                } else {
                    // skipChildren jumps over a nested object or array as a whole, so the next
                    // nextToken lands on the following field name.
                    jsonParser.skipChildren();
                }
            }
            token = jsonParser.nextToken();
        }
        // If "additionalConfig" appears twice, the later value wins, because maybeMap is
        // overwritten.
        return MoreObjects.firstNonNull(maybeMap, EMPTY_MAP);
    }
}
