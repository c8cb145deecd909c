/*
 * Reads a JSON object whose "values" field holds an array of objects, each with a "key" and a
 * "value", and builds an immutable map from them. Every other top-level field is skipped whole.
 * Each array element goes through EntryParser's streaming parse. An element that raises
 * JsonContractException is logged and dropped, and parsing continues with the next element.
 * EntryParser also has a tree-based parse that reads the same two fields from a JsonNode.
 */
package com.amazon.avod.json;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonParser;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Map;

/**
 * Parses an object whose "values" array holds key/value entries into a map; entries that break the contract
 * are dropped.
 */
public class KeyValueEntryParser implements JacksonJsonStreamParser<ImmutableMap<String, String>> {

    public final EntryParser mEntryParser = new EntryParser();

    public static class EntryParser implements JacksonJsonParser<Map.Entry<String, String>> {

        private EntryParser() {
        }

        @Override
        public AbstractMap.SimpleEntry<String, String> parse(final JsonNode entryNode) throws IOException,
                JsonParseException, JsonContractException {
            // asText turns a non-text node into its text form, so a numeric value such as 5
            // becomes "5".
            return new AbstractMap.SimpleEntry<>(entryNode.get("key").asText(), entryNode.get("value").asText());
        }

        @Override
        public Map.Entry<String, String> parse(final JsonParser jp) throws IOException, JsonContractException {
            // The caller must leave the parser on the element's START_OBJECT before calling.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            String key = null;
            String value = null;

            JsonToken token = jp.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token != JsonToken.FIELD_NAME) {
                    token = jp.nextToken();
                    continue;
                }

                // The field name's value token has not been read yet; each branch below advances
                // onto it.
                final String fieldName = jp.getCurrentName().intern();

                if ("key".equals(fieldName)) {
                    jp.nextToken();
                    key = jp.getText();
                } else if ("value".equals(fieldName)) {
                    jp.nextToken();
                    value = jp.getText();
                } else if (JsonToken.START_ARRAY == (token = jp.nextToken()) || JsonToken.START_OBJECT == token) {
                    jp.skipChildren();
                }
                // Moves past the value just read or skipped, onto the next field name or the
                // closing END_OBJECT.
                token = jp.nextToken();
            }

            // A missing key or value throws JsonContractException, which the outer loop catches;
            // the value check is labelled with the key.
            JsonParsingUtils.checkNotNull(key, this, "key");
            JsonParsingUtils.checkNotNull(value, this, key);

            return new AbstractMap.SimpleEntry<>(key, value);
        }
    }

    @Override
    public ImmutableMap<String, String> parse(final JsonParser jp) throws IOException, JsonContractException {
        JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

        final ImmutableMap.Builder<String, String> mapBuilder = new ImmutableMap.Builder<>();

        JsonToken token = jp.nextToken();
        while (JsonValidator.isInsideObject(token)) {
            if (token != JsonToken.FIELD_NAME) {
                token = jp.nextToken();
                continue;
            }

            final String fieldName = jp.getCurrentName();
            // The token is now the field's value: START_ARRAY for a well-formed "values" field.
            token = jp.nextToken();

            if ("values".equals(fieldName)) {
                // This check is outside the per-entry try, so a non-array "values" field fails the
                // whole parse.
                JsonValidator.checkEqual(JsonToken.START_ARRAY, jp.getCurrentToken(), jp);
                token = jp.nextToken();

                // A null token means the input ended before END_ARRAY.
                while (token != null && token != JsonToken.END_ARRAY) {
                    try {
                        mapBuilder.put(mEntryParser.parse(jp));
                    } catch (final JsonContractException e) {
                        DLog.exceptionf(e, "Encountered JsonContractException parsing list entry for additionalConfig;"
                                + " will drop from the list");
                    }
                    // Moves onto the first token of the next element, or onto END_ARRAY.
                    token = jp.nextToken();
                }
            } else {
                // skipChildren does nothing on a scalar value, so the nextToken below moves
                // straight to the next field.
                jp.skipChildren();
            }
            token = jp.nextToken();
        }
        // ImmutableMap.Builder.build throws IllegalArgumentException when two entries have the
        // same key, so duplicate keys fail the whole parse.
        return mapBuilder.build();
    }
}
