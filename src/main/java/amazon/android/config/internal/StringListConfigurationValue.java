package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;

import com.google.common.base.Joiner;

import java.util.LinkedList;
import java.util.List;

/**
 * ConfigurationValue for a delimiter separated string list that trims whitespace.
 */
public class StringListConfigurationValue extends CachingConfigurationValue<List<String>> {
    public static final Class<List<String>> VALUE_CLAZZ = (Class<List<String>>) (Class) List.class;
    public final String mSplitter;
    public final Joiner mJoiner;


    /**
     * Create ConfigurationValue for a delimiter separated string list
     *
     * @param namespace the namespace for this ConfigurationValue
     * @param defaultValue the stringified default list
     * @param prefs the ConfigEditor this ConfigurationValue is based on
     * @param splitter the delimiter
     */
    public StringListConfigurationValue(final String namespace,
                                 final String defaultValue,
                                 final ConfigEditor prefs,
                                 final String splitter) {
        // The default is parsed here with the same rules as stored values, before mSplitter is
        // assigned, which is why this is a static helper.
        super(namespace, splitStringToList(defaultValue, splitter), VALUE_CLAZZ, prefs);
        mSplitter = splitter;
        mJoiner = Joiner.on(splitter);
    }

    /**
     * Returns null for a null input. Otherwise it returns a mutable list in input order, with
     * blank items dropped.
     */
    public static final List<String> splitStringToList(final String value, final String splitter) {
        if (value == null) {
            return null;
        }
        List<String> returnedList = new LinkedList<>();
        // String.split treats the splitter as a regular expression. A splitter such as "|" or "."
        // needs escaping or it matches the wrong thing.
        String[] split = value.split(splitter);
        for (String item : split) {
            String trimmedItem = item.trim();
            if (!"".equals(trimmedItem)) {
                returnedList.add(trimmedItem);
            }
        }
        return returnedList;
    }

    @Override
    public String asString(final List<String> value) {
        // Items are joined with the literal splitter and no spaces. For example [a, b] becomes
        // "a,b".
        return mJoiner.join(value);
    }

    @Override
    public List<String> parse(final String string) {
        return splitStringToList(string, mSplitter);
    }
}
