/*
 * Stores a Locale setting as text, using IETFUtils to convert the locale to a string on write and
 * back on read. Caching of the parsed result comes from CachingConfigurationValue.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IETFUtils;
import com.amazon.avod.util.LocaleFormattingException;
import com.amazon.avod.util.Preconditions2;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LocaleConfigurationValue extends CachingConfigurationValue<Locale> {

    public LocaleConfigurationValue(final String key, final Locale defaultValue, final ConfigEditor configEditor) {
        super(key, defaultValue, Locale.class, configEditor);
    }

    @Nonnull
    @Override
    public String asString(@Nonnull final Locale valueObj) {
        return IETFUtils.toAmazonLocaleString(valueObj);
    }

    @Nullable
    @Override
    public Locale parse(@Nonnull final String valueAsString) {
        Locale value;
        try {
            // A LocaleFormattingException is logged and reported through
            // Preconditions2.failWeakly. The resulting null makes getValue fall back to its
            // default until the stored string changes.
            value = IETFUtils.fromAmazonLocaleString(valueAsString);
        } catch (LocaleFormattingException e) {
            value = null;
            DLog.exceptionf(e, "Locale String is illegal");
            Preconditions2.failWeakly("Locale String (%s) is illegal", valueAsString);
        }
        return value;
    }
}
