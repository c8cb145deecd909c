package com.amazon.avod.playback;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;

import java.util.Map;

/**
 * Config to control language settings for live playback
 */
public class LiveLanguageConfig extends ServerConfigBase {

    /**
     * Holder idiom: the shared config is created the first time SingletonHolder is accessed.
     */
    public static class SingletonHolder {
        public static final LiveLanguageConfig INSTANCE = new LiveLanguageConfig();

        private SingletonHolder() {
        }
    }

    /**
     * The mapping of Manifest Audio Language codes to Language codes.
     */
    public final ConfigurationValue<Map<String, String>> mManifestCodeToLanguageCodeMappingConfig =
            newStringMapConfigValue("language_live_codemapping", "eng:en-us,spa:es-es", ",", ":", ConfigType.SERVER);

    /**
     * The mapping of Manifest Audio Language codes to Display names to show in the audio selection menu.
     */
    public final ConfigurationValue<Map<String, String>> mManifestCodeToDisplayNameMappingConfig =
            newStringMapConfigValue("language_live_displaymapping", "eng:English,spa:Spanish", ",", ":", ConfigType.SERVER);

    public LiveLanguageConfig() {
        // Registers the fallback-to-manifest-audio-language flag for the live path
        newBooleanConfigValue("language_shouldFallbackToManifestBasedAudioLanguage", true);
    }

    /**
     * Returns the manifest code to language code mapping, or an empty mapping if the config is malformed.
     */
    public BiMap<String, String> getLanguageCodeMapping() {
        try {
            // With the default "eng:en-us,spa:es-es" this gives eng to en-us and spa to es-es.
            // ImmutableBiMap.copyOf throws IllegalArgumentException when two manifest codes share
            // a language code, and NullPointerException on null entries.
            return ImmutableBiMap.copyOf(mManifestCodeToLanguageCodeMappingConfig.getValue());
        } catch (IllegalArgumentException | NullPointerException e) {
            // Either failure yields an empty mapping, so callers never receive an exception from a
            // bad config.
            return ImmutableBiMap.of();
        }
    }
}
