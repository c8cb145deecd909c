package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;
import amazon.android.config.ConfigurationValue;

import com.google.common.base.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Abstract implementation of {@link ConfigurationValue} which handles caching the computed value.
 * @param <T> The type of the underlying config value.
 */
public abstract class CachingConfigurationValue<T> extends ConfigurationValue<T> {
    /**
     * Guards mLastValue and mComputedValue together, so the cached result always matches the
     * string it was parsed from.
     */
    @Nonnull
    public final Object mMutex = new Object();

    @Nullable
    public String mLastValue;

    @Nullable
    public T mComputedValue;

    public CachingConfigurationValue(final String configName, final T defaultValue, final Class<T> valueClazz,
                              final ConfigEditor configEditor) {
        super(configName, defaultValue, valueClazz, configEditor);
    }

    /**
     * Convert specific type back to String since this is backed by a string-to-string storage map.
     * @param valueObj The value as an object.
     * @return A string representation of the value object passed in.
     */
    public abstract String asString(@Nonnull T valueObj);

    /**
     * Parses the value as the required type.
     * @param valueAsString The value as a String.
     * @return The value as type <T>.
     */
    @Nullable
    public abstract T parse(@Nonnull String valueAsString);

    /**
     * Retrieve the latest value from memory or disk for this {@link ConfigurationValue}.
     * @return The value of the configuration, if it exists, otherwise the default backing value, which may be null.
     */
    @Override
    public T getValue() {
        return getValue(mDefaultValue);
    }

    @Override
    public void updateValue(@Nullable final T valueObj) {
        // Null skips asString and is passed on as a null string.
        final String valueAsString = valueObj == null ? null : asString(valueObj);
        updateValueString(valueAsString);
    }

    @Override
    public void updateValueString(@Nullable final String valueString) {
        mConfigEditor.setStringConfig(mKey, valueString);
    }

    @Override
    public T getValue(@Nullable final T defaultValue) {
        // Read outside the lock; concurrent callers may see different stored strings, and the
        // cache follows whichever is compared last.
        final String currentValue = mConfigEditor.getStringConfig(mKey, null);

        T returnValue;
        synchronized (mMutex) {
            // Parses only when the stored string changes. For example, "5" read twice is parsed
            // once. An absent key (null) clears the cache.
            if (!Objects.equal(currentValue, mLastValue)) {
                mLastValue = currentValue;
                mComputedValue = currentValue != null ? parse(currentValue) : null;
            }
            // A string that fails to parse (parse returns null) falls back to the given default,
            // the same as an absent key.
            returnValue = mComputedValue == null ? defaultValue : mComputedValue;
        }
        return returnValue;
    }
}
