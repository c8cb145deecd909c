package com.amazon.avod.json;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

/**
 * Parser for generating a Map from simple key-value pairs, where the type
 * of the value object is a JSON string.
 */
public class SimpleMapParser implements JacksonJsonStreamParser<ImmutableMap<String, String>> {

    /**
     * Applied to scalar values only; array elements are stored as "true".
     */
    public final Function<String, String> mValueTransform;

    /**
     * The <code>SimpleMapParser</code> takes a function that, when applied to the value of a JSON
     * field, will return the destination value in the constructed Parser.  This allows us to manipulate data prior
     * to insertion in the map.
     *
     * @param valueTransform A function that will transform the string value once read from the parser.
     */
    public SimpleMapParser(final Function<String, String> valueTransform) {
        Preconditions.checkNotNull(valueTransform, "valueTransform");
        mValueTransform = valueTransform;
    }

    @SuppressWarnings("null")
    @Override
    public ImmutableMap<String, String> parse(final JsonParser jp) throws IOException, JsonContractException {
        // Example: {"a":"x","b":{"c":"y"},"d":["p"]} gives {a=x, d_p=true, b_c=y}.
        JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
        // First parse all keys and values into two separate maps, then merge them together at the end.
        final ImmutableMap.Builder<String, String> flatMapBuilder = new ImmutableMap.Builder<>();
        final ImmutableMap.Builder<String, ImmutableMap<String, String>> nestedMapBuilder = new ImmutableMap.Builder<>();

        JsonToken token;
        // Ends at END_OBJECT. A nested call consumes its own END_OBJECT, so this loop carries on
        // after it.
        while (JsonValidator.isInsideObject(token = jp.nextToken())) {
            if (token != JsonToken.FIELD_NAME) {
                continue;
            }

            final String fieldName = jp.getCurrentName().intern();
            token = jp.nextToken();
            if (token == JsonToken.START_OBJECT) {
                // Nested object. Put it in a sub-map.
                nestedMapBuilder.put(fieldName, parse(jp));
                continue;
            } else if (token == JsonToken.START_ARRAY) {
                // If the JSON value is an array, use each element as a sub-key.
                String stringValue;
                // Each element becomes the key field_element, so ["p","q"] under "d" gives d_p and
                // d_q.
                while ((stringValue = jp.nextTextValue()) != null) {
                    flatMapBuilder.put(fieldName + "_" + stringValue, "true");
                }
            } else {
                final String entryValue = mValueTransform.apply(jp.getText());
                // A null from the transform drops the key instead of failing the parse.
                if (entryValue == null) {
                    DLog.warnf("Skipping over null value for key %s", fieldName);
                } else {
                    flatMapBuilder.put(fieldName, entryValue);
                }
            }
        }

        // Flatten nested entries into the top-level map.
        final ImmutableMap.Builder<String, String> mapBuilder = new ImmutableMap.Builder<>();
        final ImmutableMap<String, String> flatMap = flatMapBuilder.build();
        // Flat entries go in first. A duplicate key makes build() throw IllegalArgumentException.
        mapBuilder.putAll(flatMap);
        for (final Map.Entry<String, ImmutableMap<String, String>> nestedMapEntry : nestedMapBuilder.build().entrySet()) {
            final String parentKey = nestedMapEntry.getKey();
            final ImmutableMap<String, String> nestedMap = nestedMapEntry.getValue();
            for (final Map.Entry<String, String> nestedEntry : nestedMap.entrySet()) {
                // Don't overwrite more specific values from the top level.
                final String newKey = parentKey + "_" + nestedEntry.getKey();
                // A flat "b_c" beats "c" nested under "b". Collisions between two nested entries
                // are not filtered.
                if (!flatMap.containsKey(newKey)) {
                    mapBuilder.put(newKey, nestedEntry.getValue());
                }
            }
        }
        return mapBuilder.build();
    }
}
