package com.amazon.avod.config.internal;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;

import android.content.SharedPreferences;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.AppStartConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Saves the startup config as key-value pairs in a SharedPreference config file.
 */
public class PlayerAppStartupConfigPersistence {
    public final ConfigRegistry mConfigRegistry = ConfigRegistry.SingletonHolder.sInstance;
    public final ConfigPairCommiter mConfigPairCommiter = new ConfigPairCommiter();

    /**
     * Save the map data in SharedPreference server config registry.
     * The keys of the customer config pairs are prefixed with "customerConfig_".
     */
    public void saveConfig(@Nonnull final PlayerAppStartupConfigResponse playerAppStartupConfigResponse) {
        // Everything below runs on the calling thread. If a step throws, the trace is not ended
        // and the latch is not counted down.
        final TraceKey key = Profiler.beginTrace(Profiler.TraceLevel.INFO, "PlayerAppStartupConfigPersistence:saveConfig");

        final SharedPreferences.Editor sharedPreferencesEditor = mConfigRegistry.getConfigEditor(ConfigType.SERVER).getSharedPreferences().edit();
        // Every existing server config key is wiped first. Keys missing from this response do not
        // survive the commit.
        sharedPreferencesEditor.clear();

        // Save the customer config pairs from the response with the formatted key.
        mConfigPairCommiter.save("customerConfig_",
                playerAppStartupConfigResponse.customerConfig,
                sharedPreferencesEditor);

        // Save the device config pairs from the response as is.
        mConfigPairCommiter.save("", playerAppStartupConfigResponse.deviceConfig, sharedPreferencesEditor);

        // This marker goes in the same commit as the pairs, so it is never visible without them.
        sharedPreferencesEditor.putString("madeSuccessfulServerConfigFetch", "true");
        // commit() writes synchronously. Threads waiting on the latch are released only after the
        // new values are stored.
        sharedPreferencesEditor.commit();
        AppStartConfig.SingletonHolder.INSTANCE.mAwaitSuccessfulConfig.countDown();
        Profiler.endTrace(key);
        DLog.logf("Successfully saved playback app startup config");
    }

    /**
     * Writes each pair as prefix + key. A later put with the same key in the same editor
     * overwrites the earlier one, so a device key equal to a prefixed customer key replaces it.
     */
    public static class ConfigPairCommiter {
        public void save(@Nonnull final String editorKeyPrefix,
                         @Nonnull final ImmutableMap<String, String> configPairs,
                         @Nonnull final SharedPreferences.Editor editor) {
            Preconditions.checkNotNull(editorKeyPrefix, "editorKeyPrefix");
            Preconditions.checkNotNull(configPairs, "configPairs");
            Preconditions.checkNotNull(editor, "editor");

            for (final Map.Entry<String, String> parsedEntry : configPairs.entrySet()) {
                final String configName = parsedEntry.getKey();
                final String configValue = parsedEntry.getValue();
                editor.putString(editorKeyPrefix + configName, configValue);
            }
        }
    }
}
