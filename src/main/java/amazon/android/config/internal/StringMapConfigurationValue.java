package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wraps values stored in the shared preferences that are SharedPreferencesBased. Supports split string values.
 *
 * <p>Currently we only support flat Maps of type <code>Map<String, String></code>
 */
public class StringMapConfigurationValue extends CachingConfigurationValue<Map<String, String>> {
    public static final Class<Map<String, String>> VALUE_CLAZZ = (Class<Map<String, String>>) (Class) Map.class;


    public final String mElementSplitter;
    public final String mKeyValueSplitter;
    public final Joiner.MapJoiner mMapJoiner;

    public StringMapConfigurationValue(final String namespace, final String defaultValue, final ConfigEditor prefs,
                                final String elementSplitter, final String keyValueSplitter) {
        super(namespace, splitStringToMap(defaultValue, elementSplitter, keyValueSplitter), VALUE_CLAZZ, prefs);
        mElementSplitter = elementSplitter;
        mKeyValueSplitter = keyValueSplitter;
        Joiner joiner = Joiner.on(elementSplitter);
        // This builds the string with the same two separators that parse uses, so an entry
        // round-trips as long as no key or value contains a separator.
        mMapJoiner = joiner.withKeyValueSeparator(keyValueSplitter);
    }

    /**
     * @param value to be parsed
     * @param elementSplitter this char divides the map into key:value pairs
     * @param keyValueSplitter this char divides the key from value
     * @return parsed string map, all whitespace characters are preserved; empty if the input is null or empty
     *
     * @throws IllegalArgumentException individual elements does not contain key-value pair or contains duplicate keys
     */
    public static final Map<String, String> splitStringToMap(final String value, final String elementSplitter,
                                                      final String keyValueSplitter) {

        if (Strings.isNullOrEmpty(value)) {
            return ImmutableMap.of();
        }

        // Guava's Splitter.on matches literal text, unlike String.split, so separators need no
        // escaping.
        final Splitter topLevel = Splitter.on(elementSplitter);
        final Splitter secondLevel = Splitter.on(keyValueSplitter);

        // LinkedHashMap keeps the order of the keys
        final Map<String, String> result = new LinkedHashMap<>();
        // An empty chunk, from input like "a=1,,b=2" or a trailing ",", yields the key "" with no
        // value. It therefore fails the check for a value below.
        for (final String chunk : topLevel.split(value)) {
            final Iterator<String> split = secondLevel.split(chunk).iterator();

            Preconditions.checkArgument(split.hasNext(), "Chunk [%s] is not a valid entry", chunk);
            final String key = split.next();

            // The duplicate check comes before put. For example "a=1,a=2" throws instead of
            // keeping the last value.
            Preconditions.checkArgument(!result.containsKey(key), "Duplicate key [%s] found.", key);

            Preconditions.checkArgument(split.hasNext(), "Chunk [%s] is not a valid entry", chunk);
            final String vall = split.next();
            result.put(key, vall);

            // More than one key-value separator in a chunk is rejected. With "=" as the splitter,
            // "a=1=2" throws.
            Preconditions.checkArgument(!split.hasNext(), "Chunk [%s] is not a valid entry", chunk);
        }

        // ImmutableMap.copyOf keeps the insertion order. For example "b=2,a=1" iterates as b, then
        // a.
        return ImmutableMap.copyOf(Collections.unmodifiableMap(result));
    }

    @Override
    public String asString(final Map<String, String> value) {
        return mMapJoiner.join(value);
    }

    @Override
    public Map<String, String> parse(final String string) {
        return splitStringToMap(string, mElementSplitter, mKeyValueSplitter);
    }
}
