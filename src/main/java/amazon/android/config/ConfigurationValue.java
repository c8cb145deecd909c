package amazon.android.config;

import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;

import javax.annotation.Nullable;

/**
 * Defines a generic configuration object which has no information on how
 * is it stored.
 * @param <T> The type of the underlying config value.
 */
public abstract class ConfigurationValue<T> {
    public final String mKey;

    public final T mDefaultValue;

    /**
     * Null when a subclass uses a constructor without a class; updateValueObject then throws, and
     * toString prints a null type.
     */
    public final Class<T> mValueClazz;

    public final ConfigEditor mConfigEditor;

    /**
     * Constructor used by classes derived from {@link ConfigurationValue}.
     * @param key The key (configName) for this config value.
     * @param defaultValue The default value to use if nothing is found for this config value in memory or on disk.
     * @param valueClazz The class of object this configuration value represents.
     * @param configEditor The ConfigEditor containing the preferences for a group of ConfigurationValues.
     */
    public ConfigurationValue(final String key, final T defaultValue,
                                 final Class<T> valueClazz, final ConfigEditor configEditor) {
        mKey = key;
        mDefaultValue = defaultValue;
        mValueClazz = valueClazz;
        mConfigEditor = configEditor;
    }

    /**
     * @return The backing defaultValue used when the config is not found.
     */
    public T getDefaultValue() {
        return mDefaultValue;
    }

    /**
     * @return The key (configName) for this config value.
     */
    public String getKey() {
        return mKey;
    }

    /**
     * Checks if a value is stored for this config's key.
     * @return True if a stored value is found, else False.
     */
    public boolean hasConfiguration()
    {
        // True only if the key is stored. A stored value equal to the default still counts, and an
        // absent key gives false even though getValue returns the default.
        return mConfigEditor.contains(mKey);
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(getClass().getSimpleName());
        stringHelper.add("key", mKey);
        stringHelper.add("defaultValue", DLog.maskString(mDefaultValue));
        // Calls getValue, so formatting may open the preferences file; both values go through
        // DLog.maskString.
        stringHelper.add("currentValue", DLog.maskString(getValue()));
        stringHelper.add("type", mValueClazz == null ? null : mValueClazz.getSimpleName());

        return stringHelper.toString();
    }

    /**
     * Retrieve the latest value for this {@link ConfigurationValue}, dealing with {@code null} values.
     * @param defaultValue The default value for this {@link ConfigurationValue}
     * @return The overridden value, or {@code defaultValue}.
     */
    @Nullable
    public abstract T getValue(@Nullable T defaultValue);

    /**
     * Retrieve the latest value for this {@link ConfigurationValue}, using a default value.
     * @return The value of the configuration, if it exists, otherwise the default backing value, which may be null.
     */
    public abstract T getValue();

    /**
     * Treats a generic Object as this {@link ConfigurationValue}'s type, via auto-casting.
     * <p/>
     * Null values are allowed and allow for overriding settings to 'null.' Objects which are not instances of this
     * object's value type will be rejected.
     * @param valueObj The replacement override object
     */
    @SuppressWarnings("unchecked")
    public void updateValueObject(@Nullable final Object valueObj)
    {
        // Without the class, an untyped object cannot be checked or cast to T.
        if (mValueClazz == null)
        {
            throw new UnsupportedOperationException("Using deprecated constructor for this (" + mKey
                    + ") ConfigurationValue; will not be able to update this value from a type-erased copy");
        }
        else
        {
            // Class.cast throws ClassCastException for a non-null object of another type; null
            // passes through to updateValue.
            updateValue(mValueClazz.cast(valueObj));
        }
    }

    /**
     * Overrides the current value for this {@link ConfigurationValue} with the given type.
     * @param valueObj The replacement override object
     */
    public abstract void updateValue(@Nullable T valueObj);

    /**
     * Takes a string value and writes it straight to memory.
     * @param valueString The value as a String.
     */
    public abstract void updateValueString(@Nullable String valueString);
}
