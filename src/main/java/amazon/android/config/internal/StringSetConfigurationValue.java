package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;

import com.google.common.base.Joiner;

import java.util.Set;
import java.util.TreeSet;

/**
 * {@link ConfigurationValue} for a delimiter separated string set.
 */
public class StringSetConfigurationValue extends CachingConfigurationValue<Set<String>> {
    public static final Class<Set<String>> VALUE_CLAZZ = (Class<Set<String>>) (Class) Set.class;
    public final String mSplitter;
    public final Joiner mJoiner;


    /**
     * Create ConfigurationValue for a delimiter separated string set
     *
     * @param namespace the namespace for this ConfigurationValue
     * @param defaultValue the stringified default set
     * @param prefs the ConfigEditor this ConfigurationValue is based on
     * @param splitter the delimiter
     */
    public StringSetConfigurationValue(final String namespace,
                                final String defaultValue,
                                final ConfigEditor prefs,
                                final String splitter) {
        super(namespace, splitStringToSet(defaultValue, splitter), VALUE_CLAZZ, prefs);
        mSplitter = splitter;
        mJoiner = Joiner.on(splitter);
    }

    public static final Set<String> splitStringToSet(final String value, final String splitter) {
        if (value == null) {
            return null;
        }
        // The set compares its entries case-insensitively.
        Set<String> returnedSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        // The splitter is a regular expression here, but Joiner writes it literally.
        String[] split = value.split(splitter);
        for (String item : split) {
            String trimmedItem = item.trim(); //  Strips off empty space
            if (!"".equals(trimmedItem)) {
                returnedSet.add(trimmedItem);
            }
        }
        return returnedSet;
    }

    @Override
    public String asString(final Set<String> value) {
        // Output is in sorted order. "b,A" is written back as "A,b".
        return mJoiner.join(value);
    }

    @Override
    public Set<String> parse(final String string) {
        return splitStringToSet(string, mSplitter);
    }
}
