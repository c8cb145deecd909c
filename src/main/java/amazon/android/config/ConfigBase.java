/*
 * Builds typed configuration values that each read and write one key through the editor of a
 * chosen storage type. The primitive and string factories return anonymous
 * StoredConfigurationValue subclasses whose getter and setter call the matching editor method.
 * Enums, delimited strings, URLs and parsed JSON use their own value classes instead. Every
 * factory resolves its editor through getEditor when the value is created, so the registry
 * singleton must be reachable then, and the value keeps that editor for its whole life.
 */
package amazon.android.config;

import amazon.android.config.internal.EnumConfigurationValue;
import amazon.android.config.internal.JacksonJsonConfigurationValue;
import amazon.android.config.internal.StringListConfigurationValue;
import amazon.android.config.internal.StringMapConfigurationValue;
import amazon.android.config.internal.StringSetConfigurationValue;
import amazon.android.config.internal.UrlConfigurationValue;

import com.amazon.avod.util.json.JacksonJsonParser;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base of the config classes: makes {@link ConfigurationValue}s read from the
 * {@link ConfigEditor} that {@link ConfigRegistry} holds for a {@link ConfigType}.
 */
public abstract class ConfigBase {
    /**
     * Optional name of this config group; ServerConfigBase always passes null.
     */
    @Nullable
    public final String mName;

    public ConfigBase(@Nullable final String name) {
        mName = name;
    }

    /**
     * A value kept in the editor under its own type; reads and writes go to the editor each time.
     */
    public abstract static class StoredConfigurationValue<T> extends ConfigurationValue<T> {
        /**
         * The editor is resolved once, here, and handed to the base class, where the subclasses
         * read it as mConfigEditor; later reads and writes never look the type up again.
         */
        public StoredConfigurationValue(final String key, final T defaultValue, final Class<T> valueClazz,
                final ConfigType configType) {
            super(key, defaultValue, valueClazz, getEditor(configType));
        }

        @Override
        public T getValue() {
            // The no-argument read falls back to the default given at creation; callers that want
            // another fallback call getValue with an argument.
            return getValue(mDefaultValue);
        }

        @Override
        public void updateValue(@Nullable final T valueObj) {
            // Values reach the editor as text, so a typed value becomes its string form, for
            // example 42 becomes "42" and true becomes "true", and the editor's setter parses it
            // back; null is passed on as null.
            updateValueString(valueObj == null ? null : String.valueOf(valueObj));
        }
    }

    public ConfigurationValue<Boolean> newBooleanConfigValue(@Nonnull final String key, final boolean defaultValue,
            @Nonnull final ConfigType configType) {
        // The boxed default is unboxed for the editor's primitive parameter, so a null passed to
        // getValue(Boolean) throws NullPointerException; the int, long and float factories below
        // behave the same way.
        return new StoredConfigurationValue<Boolean>(key, defaultValue, Boolean.class, configType) {
            @Override
            public Boolean getValue(@Nullable final Boolean defaultValue) {
                return mConfigEditor.getBooleanConfig(mKey, defaultValue);
            }

            @Override
            public void updateValueString(@Nullable final String valueString) {
                // Receives the text built by updateValue and leaves parsing it into a boolean to
                // the editor.
                mConfigEditor.setBooleanConfig(mKey, valueString);
            }
        };
    }

    public ConfigurationValue<Integer> newIntConfigValue(@Nonnull final String key, final int defaultValue,
            @Nonnull final ConfigType configType) {
        return new StoredConfigurationValue<Integer>(key, defaultValue, Integer.class, configType) {
            @Override
            public Integer getValue(@Nullable final Integer defaultValue) {
                return mConfigEditor.getIntConfig(mKey, defaultValue);
            }

            @Override
            public void updateValueString(@Nullable final String valueString) {
                mConfigEditor.setIntConfig(mKey, valueString);
            }
        };
    }

    public ConfigurationValue<Long> newLongConfigValue(@Nonnull final String key, final long defaultValue,
            @Nonnull final ConfigType configType) {
        return new StoredConfigurationValue<Long>(key, defaultValue, Long.class, configType) {
            @Override
            public Long getValue(@Nullable final Long defaultValue) {
                return mConfigEditor.getLongConfig(mKey, defaultValue);
            }

            @Override
            public void updateValueString(@Nullable final String valueString) {
                mConfigEditor.setLongConfig(mKey, valueString);
            }
        };
    }

    public ConfigurationValue<Float> newFloatConfigValue(@Nonnull final String key, final float defaultValue,
            @Nonnull final ConfigType configType) {
        return new StoredConfigurationValue<Float>(key, defaultValue, Float.class, configType) {
            @Override
            public Float getValue(@Nullable final Float defaultValue) {
                return mConfigEditor.getFloatConfig(mKey, defaultValue);
            }

            @Override
            public void updateValueString(@Nullable final String valueString) {
                mConfigEditor.setFloatConfig(mKey, valueString);
            }
        };
    }

    /**
     * Unlike the numeric factories, the default may be null, and it reaches the editor unchanged
     * because no unboxing takes place.
     */
    public ConfigurationValue<String> newStringConfigValue(@Nonnull final String key, @Nullable final String defaultValue,
            @Nonnull final ConfigType configType) {
        return new StoredConfigurationValue<String>(key, defaultValue, String.class, configType) {
            @Override
            public String getValue(@Nullable final String defaultValue) {
                return mConfigEditor.getStringConfig(mKey, defaultValue);
            }

            @Override
            public void updateValueString(@Nullable final String valueString) {
                mConfigEditor.setStringConfig(mKey, valueString);
            }
        };
    }

    public <T extends Enum<T>> ConfigurationValue<T> newEnumConfigValue(@Nonnull final String key,
            @Nullable final T defaultValue, @Nonnull final Class<T> enumClass, @Nonnull final ConfigType configType) {
        // No anonymous subclass here: the editor resolved now and the enum class go to
        // EnumConfigurationValue together.
        return new EnumConfigurationValue<>(key, defaultValue, enumClass, getEditor(configType));
    }

    public ConfigurationValue<Set<String>> newStringSetConfigValue(@Nonnull final String key,
            @Nonnull final String defaultValue, @Nonnull final String delimiter, @Nonnull final ConfigType configType) {
        // Takes its default as one string rather than a set, together with the delimiter; the list
        // factory works the same way, and the map factory takes one splitter for entries and
        // another for key and value.
        return new StringSetConfigurationValue(key, defaultValue, getEditor(configType), delimiter);
    }

    public ConfigurationValue<List<String>> newStringListConfigValue(@Nonnull final String key,
            @Nonnull final String defaultValue, @Nonnull final String delimiter, @Nonnull final ConfigType configType) {
        return new StringListConfigurationValue(key, defaultValue, getEditor(configType), delimiter);
    }

    public ConfigurationValue<Map<String, String>> newStringMapConfigValue(@Nonnull final String key,
            @Nonnull final String defaultValue, @Nonnull final String elementSplitter,
            @Nonnull final String keyValueSplitter, @Nonnull final ConfigType configType) {
        return new StringMapConfigurationValue(key, defaultValue, getEditor(configType),
                elementSplitter, keyValueSplitter);
    }

    public ConfigurationValue<URL> newUrlConfigValue(@Nonnull final String key, @Nullable final URL defaultValue,
            @Nonnull final ConfigType configType) {
        return new UrlConfigurationValue(key, defaultValue, getEditor(configType));
    }

    public <T> ConfigurationValue<T> newJacksonJsonConfigValue(@Nonnull final String key, @Nonnull final T defaultValue,
            @Nonnull final ConfigType configType, @Nonnull final JacksonJsonParser<T> parser) {
        // The parser goes to the value class along with the editor; unlike the enum and URL
        // defaults, this default is annotated non-null.
        return new JacksonJsonConfigurationValue<>(key, defaultValue, getEditor(configType), parser);
    }

    /**
     * @return the editor the registry holds for {@code configType}; it opens its store on first read.
     */
    public static ConfigEditor getEditor(@Nonnull final ConfigType configType) {
        // Goes straight to the registry's singleton, so every value of one type reads the editor
        // the registry holds for that type rather than one of its own.
        return ConfigRegistry.SingletonHolder.sInstance.getConfigEditor(configType);
    }
}
