package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;
import amazon.android.config.ConfigurationValue;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A ConfigurationValue which uses an enum as its type
 * @param <T> The enum being used for this ConfigurationValue.
 */
public class EnumConfigurationValue<T extends Enum<T>> extends ConfigurationValue<T> {
    /**
     * Hides the superclass field of the same name; both hold the same class.
     */
    public final Class<T> mValueClazz;

    /**
     * Constructor for the EnumConfigurationValue.
     * @param key The key (configName) for this config value.
     * @param defaultValue The default value to use if nothing is found for this config value in memory or on disk.
     * @param valueClazz The class of the enum being used.
     * @param configEditor The ConfigEditor associated with this ConfigurationValue.
     */
    public EnumConfigurationValue(final String key, final T defaultValue, final Class<T> valueClazz,
                           final ConfigEditor configEditor) {
        super(key, defaultValue, valueClazz, configEditor);
        mValueClazz = valueClazz;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T getValue(@Nonnull T defaultValue) {
        // defaultValue must be non-null because name() is called on it. Names are upper-cased with
        // Locale.US, so "hd" matches HD; a constant containing lower-case letters can never match.
        final String valueCaseInsensitive =
                mConfigEditor.getStringConfig(mKey, defaultValue.name()).toUpperCase(Locale.US);
        try {
            // An unknown name leaves the given default unchanged.
            defaultValue = Enum.valueOf(mValueClazz, valueCaseInsensitive);
        } catch (IllegalArgumentException exception) {
            // Unknown name: keep the given default value
        }
        return defaultValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateValue(@Nullable final T valueObj) {
        // Stores the constant's name, which getValue upper-cases and looks up again; null is
        // passed on as a null string.
        final String content = valueObj == null ? null : valueObj.name();
        mConfigEditor.setStringConfig(mKey, content);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateValueString(@Nullable final String valueString) {
        mConfigEditor.setStringConfig(mKey, valueString);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T getValue() {
        String defaultName = null;
        if (mDefaultValue != null) {
            defaultName = mDefaultValue.name();
        }
        // An absent key yields defaultName, so if mDefaultValue is null, the result is null.
        final String value = mConfigEditor.getStringConfig(mKey, defaultName);
        T defaultValue = null;
        if (value != null) {
            try {
                String valueCaseInsensitive = value.toUpperCase(Locale.US);
                defaultValue = Enum.valueOf(mValueClazz, valueCaseInsensitive);
            } catch (IllegalArgumentException exception) {
                // An unknown stored name falls back to mDefaultValue.
                defaultValue = mDefaultValue;
            }
        }
        return defaultValue;
    }
}
