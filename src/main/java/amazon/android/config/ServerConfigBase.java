/*
 * Adds shorter factory overloads that fix the storage type to SERVER and forward to the matching
 * ConfigBase factory with that type appended. They overload rather than override, so subclasses
 * can still call the four-argument forms to place a value in another store.
 */
package amazon.android.config;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link ConfigBase} whose values, unless a type is named, are synced from the server
 * ({@link ConfigType#SERVER}).
 */
public abstract class ServerConfigBase extends ConfigBase {
    /**
     * Server configs carry no name, so mName is always null for them.
     */
    public ServerConfigBase() {
        super(null);
    }

    /**
     * Same key and default as the base factory; only the type argument is filled in, so the result
     * behaves exactly like a value made with SERVER passed explicitly.
     */
    public ConfigurationValue<Boolean> newBooleanConfigValue(@Nonnull final String key, final boolean defaultValue) {
        return newBooleanConfigValue(key, defaultValue, ConfigType.SERVER);
    }

    public ConfigurationValue<Integer> newIntConfigValue(@Nonnull final String key, final int defaultValue) {
        return newIntConfigValue(key, defaultValue, ConfigType.SERVER);
    }

    public ConfigurationValue<Long> newLongConfigValue(@Nonnull final String key, final long defaultValue) {
        return newLongConfigValue(key, defaultValue, ConfigType.SERVER);
    }

    public ConfigurationValue<Float> newFloatConfigValue(@Nonnull final String key, final float defaultValue) {
        return newFloatConfigValue(key, defaultValue, ConfigType.SERVER);
    }

    public ConfigurationValue<String> newStringConfigValue(@Nonnull final String key, @Nullable final String defaultValue) {
        return newStringConfigValue(key, defaultValue, ConfigType.SERVER);
    }

    public <T extends Enum<T>> ConfigurationValue<T> newEnumConfigValue(@Nonnull final String key,
            @Nullable final T defaultValue, @Nonnull final Class<T> enumClass) {
        return newEnumConfigValue(key, defaultValue, enumClass, ConfigType.SERVER);
    }

    /**
     * The delimiter passes through unchanged, as it does in the list overload below.
     */
    public ConfigurationValue<Set<String>> newStringSetConfigValue(@Nonnull final String key,
            @Nonnull final String defaultValue, @Nonnull final String delimiter) {
        return newStringSetConfigValue(key, defaultValue, delimiter, ConfigType.SERVER);
    }

    public ConfigurationValue<List<String>> newStringListConfigValue(@Nonnull final String key,
            @Nonnull final String defaultValue, @Nonnull final String delimiter) {
        return newStringListConfigValue(key, defaultValue, delimiter, ConfigType.SERVER);
    }
}
