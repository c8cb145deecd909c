/*
 * Converts between an immutable set of Locale values and a comma-separated string, writing and
 * reading each entry through IETFUtils' locale-string format. Parsing skips blank entries and
 * reports malformed ones without aborting, so one bad entry still leaves a set of the valid rest.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IETFUtils;
import com.amazon.avod.util.LocaleFormattingException;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Locale;
import java.util.Set;

/**
 * ConfigurationValue for comma-separated list of valid Locale:s.
 */
public class LocaleListConfigurationValue extends CachingConfigurationValue<ImmutableSet<Locale>> {
    /**
     * Set.class is cast through the raw Class type because a class literal cannot carry the
     * ImmutableSet<Locale> type argument, which makes the cast unchecked.
     */
    public static final Class<ImmutableSet<Locale>> VALUE_CLAZZ = (Class<ImmutableSet<Locale>>) (Class) Set.class;
    public final Joiner mJoiner = Joiner.on(",");
    public final Function<Locale, String> mTransform = new Function<Locale, String>() {
        @Override
        public String apply(final Locale locale) {
            return (locale == null) ? null : IETFUtils.toAmazonLocaleString(locale);
        }
    };


    public LocaleListConfigurationValue(final String namespace, final ImmutableSet<Locale> defaultValue, final ConfigEditor prefs) {
        super(namespace, defaultValue, VALUE_CLAZZ, prefs);
    }

    @Override
    public String asString(final ImmutableSet<Locale> value) {
        // Entries are joined in the set's iteration order, which for an ImmutableSet is insertion
        // order.
        return mJoiner.join(Lists.transform(value.asList(), mTransform));
    }

    @Override
    public ImmutableSet<Locale> parse(final String string) {
        ImmutableSet.Builder<Locale> builder = ImmutableSet.builder();

        for (final String languageString : string.split(",")) {
            String trimmedLanguageString = languageString.trim();

            // Blank pieces are skipped, such as the middle one in "A, ,B" or the only piece of an
            // empty string. An empty string therefore parses to an empty set, and the builder
            // collapses duplicate locales into one.
            if (!Strings.isNullOrEmpty(trimmedLanguageString)) {
                try {
                    builder.add(IETFUtils.fromAmazonLocaleString(trimmedLanguageString));
                } catch (final LocaleFormattingException localeFormatException) {
                    DLog.exceptionf(localeFormatException, "Locale String is illegal");
                    Preconditions2.failWeakly("Locale String (%s) is illegal", trimmedLanguageString);
                }
            }
        }

        return builder.build();
    }
}
