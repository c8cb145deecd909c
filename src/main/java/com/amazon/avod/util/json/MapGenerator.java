package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

/**
 * Generates a {@link Map} into JSON (as an object).
 */
public class MapGenerator<K, V> implements JacksonJsonGenerator<ImmutableMap<K, V>> {

    public final JacksonJsonGenerator<V> mValueGenerator;

    /**
     * Create a new MapGenerator that will use the given {@link JacksonJsonGenerator} to generate the map values.
     *
     * @param emptyKey the class of the keys held by the map
     * @param valueGenerator the {@link JacksonJsonGenerator} used to generate the value
     */
    public MapGenerator(final Class<K> emptyKey, final JacksonJsonGenerator<V> valueGenerator) {
        // The key class is only null-checked and never stored. Keys are checked by their runtime
        // type when generating.
        Preconditions.checkNotNull(emptyKey, "keyClass");
        Preconditions.checkNotNull(valueGenerator, "valueGenerator");

        mValueGenerator = valueGenerator;
    }

    @Override
    public void generate(final ImmutableMap<K, V> map, final JsonGenerator generator) throws IOException {
        Preconditions.checkNotNull(map, "map");
        Preconditions.checkNotNull(generator, "generator");

        generator.writeStartObject();
        for (final Map.Entry<K, V> entry : map.entrySet()) {
            final K k = entry.getKey();
            // Keys must be NamedEnum or String. For any other key this throws after the opening
            // brace and any earlier fields have already been written.
            if (k instanceof NamedEnum) {
                generator.writeFieldName(((NamedEnum)k).getValue());
            } else if (k instanceof String) {
                generator.writeFieldName((String)k);
            } else {
                throw new IllegalStateException("Can't write object with non-string keys");
            }
            // The value generator writes its value right after the field name, so it must emit
            // exactly one JSON value.
            mValueGenerator.generate(entry.getValue(), generator);
        }
        generator.writeEndObject();
    }
}
