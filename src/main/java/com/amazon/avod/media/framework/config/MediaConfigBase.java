package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;
import com.amazon.avod.tos.PlaybackOverrideGroup;

import javax.annotation.Nonnull;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.tos.PlaybackOverrideGroup;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * This class contains common methods specific to media framework
 */
public abstract class MediaConfigBase extends ServerConfigBase {

    /**
     * @return whether the customer is in the given test override group: the server config
     * "playback_customerTestOverrideGroups" holds the names of the customer's groups, comma separated.
     */
    public boolean isCustomerInTestGroup(@Nonnull final PlaybackOverrideGroup group) {
        return newStringSetConfigValue("playback_customerTestOverrideGroups", "", ",")
                .getValue().contains(group.mGroupName);
    }

    /**
     * The output keeps the input's length and order. An entry that fails to parse is logged and
     * stored as 0.0 at its index, e.g. ["1.5","x"] gives [1.5, 0.0]. A null entry makes
     * parseDouble throw NullPointerException, which is not caught.
     */
    public static double[] convertToDoubleArray(final List<String> stringList) {
        final double[] parsedDoubles = new double[stringList.size()];
        int i = 0;
        for (final String stringDouble : stringList) {
            double parsedDouble = 0;
            try {
                parsedDouble = Double.parseDouble(stringDouble);
            } catch (final NumberFormatException e) {
                DLog.exceptionf(e, "Invalid format for parsing double of %s", stringDouble);
            }
            parsedDoubles[i++] = parsedDouble;
        }
        return parsedDoubles;
    }

    public static String[] convertToStringArray(final List<String> stringList) {
        final String[] saStringList = new String[stringList.size()];
        // Filling a presized array returns the elements in list order.
        stringList.toArray(saStringList);
        return saStringList;
    }

    /**
     * Long.decode accepts decimal, "0x"/"#" hex and leading-zero octal. The int cast keeps the low
     * 32 bits, so "0xFFFFFFFF" becomes -1, matching a signed 32-bit code. Duplicates collapse.
     */
    public Set<Integer> createIntegerSetFromConfigurationValueStringSet(final ConfigurationValue<Set<String>> configValue) {
        final Set<Integer> result = new HashSet<>();
        for (final String str : configValue.getValue()) {
            try {
                result.add((int) Long.decode(str).longValue());
            } catch (final NumberFormatException e) {
                DLog.warnf("Unable to parse the error code in server config %s, due to NumberFormatException", str);
            }
        }
        return result;
    }

    /**
     * Convenience function for creating and obtaining a semicolon delimited list of string ConfigurationValue
     * from the passed in array of string.
     * @param key Key for the new configuration value
     * @param defaultValues Array of default values.
     * @return Reference to the new list of string configuration value reference.
     */
    public ConfigurationValue<List<String>> newSemicolonDelimitedStringListConfigurationValue(
            final String key,
            final String[] defaultValues) {
        // The default array is joined with ';' and later split on the same delimiter, so no
        // default entry may contain ';'.
        return newStringListConfigValue(key, Joiner.on(";").join(defaultValues), ";");
    }


    /**
     * Convenience function for creating and obtaining a set of strings delimited by semicolon
     *
     * @param key Key for the new configuration value
     * @param defaultValues Default values to use
     * @return ConfigurationValue reference corresponding to the created set
     */
    public ConfigurationValue<Set<String>> newSemicolonDelimitedStringSetConfigurationValue(final String key, final String... defaultValues) {
        // Same joining rule as the list variant. Being a set, repeated entries collapse into one.
        return newStringSetConfigValue(key, Joiner.on(";").join(defaultValues), ";");
    }

    /**
     * Simple Time Configuration Value
     *
     * @param key Key for the new configuration value
     * @param defaultValue Default time value.
     * @param timeTimeUnit Unit of time in which values are required by the reader.
     * @return Reference to the created time configuration value.
     */
    public TimeConfigurationValue newTimeConfigurationValue(final String key, final TimeSpan defaultValue, final TimeUnit timeTimeUnit) {
        // Defaults to a server-controlled value.
        return newTimeConfigurationValue(key, defaultValue, timeTimeUnit, ConfigType.SERVER);
    }

    /**
     * @param key Key for the new configuration value
     * @param defaultValue Default time value.
     * @param timeTimeUnit Unit of time in which values are required by the reader.
     * @param configType Type of the config (could be server / internal etc)
     * @return Reference to the create time configuration values.
     */
    public TimeConfigurationValue newTimeConfigurationValue(final String key, final TimeSpan defaultValue, final TimeUnit timeTimeUnit,
            final ConfigType configType) {
        // The default is converted from nanoseconds into the requested unit. TimeUnit.convert
        // truncates, so a 1500 ms default read in SECONDS becomes 1.
        final ConfigurationValue<Long> configurationValue =
                newLongConfigValue(key, timeTimeUnit.convert(defaultValue.mTimeNanoSeconds, TimeUnit.NANOSECONDS), configType);
        return new TimeConfigurationValue(configurationValue, timeTimeUnit);
    }
}
