/*
 * Merges up to three string-to-string override maps into one map. For each key, the map records
 * the winning string and the source it came from: debug beats session settings, and session
 * settings beat app-load values. Typed getters then read a key from that merged map and parse it,
 * returning the caller's default when the key is absent or the string cannot be parsed. The two
 * subclasses here call these getters in their constructors, after this constructor has built the
 * map.
 */
package com.amazon.avod.dash.config.miyagi;

import androidx.core.util.Pair;

import com.amazon.avod.content.dash.quality.heuristic.HeuristicsGraph;
import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for a native Android heuristic config object which prioritizes the following
 * sources of configuration in order of priority:
 *
 * 1. Debug override
 * 2. Session override
 * 3. App load values
 */
public class HeuristicsConfigBase {
    /**
     * A lower priority number wins. This constructor never applies HEURISTICS_ENGINE (1); passing
     * it to applyOverrides later would beat session and app-load values but not debug ones.
     */
    public enum OverrideType {
        DEBUG(0),
        HEURISTICS_ENGINE(1),
        SESSION_SETTINGS(2),
        NONE(3);

        private final int mPriority;
        OverrideType(final int priority) {
            mPriority = priority;
        }

        public int getPriority() {
            return mPriority;
        }
    }

    /**
     * Maps each key to its current value and the OverrideType that supplied it, so that a later
     * applyOverrides can compare priorities.
     */
    private final Map<String, Pair<String, OverrideType>> mConfigValues = new HashMap<>();

    public HeuristicsConfigBase(
            final Map<String, String> debugOverride,
            final Map<String, String> sessionSettingsOverride,
            final Map<String, String> appLoadOverride) {
        // Only the app-load map is required; applyOverrides skips a null debug or session map.
        Preconditions.checkNotNull(appLoadOverride, "appLoadValues");

        // Applied lowest priority first, though the priority comparison in applyOverrides would
        // give the same result in any order. For example, app load x=1, session x=2 and debug x=3
        // give x=3.
        applyOverrides(appLoadOverride, OverrideType.NONE);
        applyOverrides(sessionSettingsOverride, OverrideType.SESSION_SETTINGS);
        applyOverrides(debugOverride, OverrideType.DEBUG);
    }

    /**
     * Returns the raw winning string, or null when no map held the key. A key mapped to null in an
     * override map also yields null, and the typed getters then return their default.
     */
    private String getStringConfigValue(final String key) {
        final Pair<String, OverrideType> valueTypePair = mConfigValues.get(key);
        return valueTypePair != null ? valueTypePair.first : null;
    }

    // A lower priority number wins over a higher one
    public void applyOverrides(final Map<String, String> override,
                               final OverrideType type) {
        if (override == null) {
            return;
        }

        for (final Map.Entry<String, String> entry : override.entrySet()) {
            final Pair<String, OverrideType> previousValueTypePair = mConfigValues.get(entry.getKey());
            // The >= lets an equal-priority call replace an existing value, so applying the same
            // type twice keeps the second map's values. A higher-numbered type never replaces a
            // lower-numbered one.
            if (previousValueTypePair == null || previousValueTypePair.second.getPriority() >= type.getPriority()) {
                mConfigValues.put(entry.getKey(), new Pair<>(entry.getValue(), type));
            }
        }
    }

    public boolean getBooleanConfigValue(final String key, final boolean defaultValue) {
        final String stringValue = getStringConfigValue(key);
        if (stringValue != null) {
            // Any string other than "true" in any letter case yields false without a warning, so
            // "yes" turns the setting off instead of using the default.
            return Boolean.parseBoolean(stringValue);
        } else {
            return defaultValue;
        }
    }

    public double getDoubleConfigValue(final String key, final double defaultValue) {
        final String stringValue = getStringConfigValue(key);
        if (stringValue != null) {
            try {
                return Double.parseDouble(stringValue);
            } catch (final NumberFormatException ex)  {
                DLog.warnf("Failed to parse %s to double. Using default value %s", stringValue, defaultValue);
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public <E extends Enum<E>> E getEnumConfigValue(final String key, final E defaultValue, final Class<E> enumCls) {
        final String stringValue = getStringConfigValue(key);
        if (stringValue != null) {
            try {
                return Enum.valueOf(enumCls, stringValue);
            } catch (final IllegalArgumentException ex) {
                DLog.warnf("Failed to parse %s to enum. Using default value %s", stringValue, defaultValue);
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public float getFloatConfigValue(final String key, final float defaultValue) {
        final String stringValue = getStringConfigValue(key);
        if (stringValue != null) {
            try {
                return Float.parseFloat(stringValue);
            } catch (final NumberFormatException ex) {
                DLog.warnf("Failed to parse %s to float. Using default value %s", stringValue, defaultValue);
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Gets the heuristics graph value from the configured map
     * @param key for the config value
     * @param defaultXValue default x value of the graph
     * @param defaultYValue default y value of the graph
     * @return a {@link HeuristicsGraph}
     */
    public HeuristicsGraph getHeuristicsGraphConfigValue(final String key, final double[] defaultXValue, final double[] defaultYValue) {
        final String stringValue = getStringConfigValue(key);
        if (stringValue != null) {
            try {
                final HeuristicsGraph result = HeuristicsGraph.parseHeuristicsGraphFromString(stringValue);
                // A parse that succeeds but yields an empty X array falls back to the defaults.
                // Only the X length is checked before the parsed graph is returned.
                if (result.mXValues.length > 0) {
                    return result;
                } else {
                    DLog.warnf("Length of parsing result should be positive. Input str: %s. Using default values", stringValue);
                    return new HeuristicsGraph(defaultXValue, defaultYValue);
                }
            } catch (final IllegalArgumentException ex) {
                DLog.warnf("Failed to parse %s to HeuristicsGraph. Using default values", stringValue);
            }
        }
        return new HeuristicsGraph(defaultXValue, defaultYValue);
    }

    public double[][] getHeuristicsPairConfigValue(final String key, final double [][]defaultValue) {
        final String stringValue = getStringConfigValue(key);
        if (stringValue != null) {
            try {
                // Expects JSON such as [[1000, 0.5], [2000, 0.8]]. Jackson parse failures are
                // IOExceptions and the checkArgument failures are IllegalArgumentExceptions; both
                // are caught below.
                final ObjectMapper mapper = new ObjectMapper();
                final double [][] result = mapper.readValue(stringValue, double[][].class);

                Preconditions.checkArgument(result.length > 0,
                        "Incorrect format of input: %s", stringValue);
                // The empty outer array is rejected first, so result[0] exists here. Only the
                // first row is checked for exactly two entries.
                Preconditions.checkArgument(result[0].length == 2,
                        "Incorrect format of input: %s", stringValue);
                return result;
            } catch (final IllegalArgumentException | IOException ex) {
                DLog.warnf("Failed to parse %s to heuristic pair. Using default values. Exception: %s", stringValue, ex);
            }
        }
        return defaultValue;
    }

    public int getIntegerConfigValue(final String key, final int defaultValue) {
        final String stringValue = getStringConfigValue(key);
        if (stringValue != null) {
            try {
                // Integer parsing rejects decimals and surrounding spaces, so "5.0" or " 5" falls
                // back to the default.
                return Integer.parseInt(stringValue);
            } catch (final NumberFormatException ex) {
                DLog.warnf("Failed to parse %s to int. Using default value %s", stringValue, defaultValue);
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public long getLongConfigValue(final String key, final long defaultValue) {
        final String stringValue = getStringConfigValue(key);
        if (stringValue != null) {
            try {
                return Long.parseLong(stringValue);
            } catch (final NumberFormatException ex) {
                DLog.warnf("Failed to parse %s to long. Using default value %s", stringValue, defaultValue);
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public String getStringConfigValue(final String key, final String defaultValue) {
        // The default must be non-null even when the key is present, since this check runs before
        // the lookup. This method therefore never returns null.
        Preconditions.checkNotNull(defaultValue, "defaultValue");
        final String stringValue = getStringConfigValue(key);
        if (stringValue != null) {
            return stringValue;
        } else {
            return defaultValue;
        }
    }
}
