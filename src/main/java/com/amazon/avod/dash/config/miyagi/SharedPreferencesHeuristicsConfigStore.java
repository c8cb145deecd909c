/*
 * Stores playback heuristics presets in the SharedPreferences behind the PLAYBACK_HEURISTICS
 * config and builds HeuristicsConfig objects from them. reload replaces every stored string preset
 * and stamps the time of storing, and getTimeToLiveMillis combines that stamp with the
 * caching_timeToLiveMillis preset to give the time left. getDefaultHeuristicsConfig and
 * createMergedHeuristicsConfig both read all presets as strings. They hand each config wrapper up
 * to three layers (debug overrides, a caller's partial config, app presets) plus a built-in
 * default object, and they attach a settings id.
 */
package com.amazon.avod.dash.config.miyagi;

import amazon.android.config.ConfigEditor;
import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;

import android.content.SharedPreferences;

import com.amazon.avod.content.config.ClassifierConfig;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.shortbuffer.G2S2NativeShortBufferHeuristicsConfig;
import com.amazon.avod.content.urlvending.QoeConfig;
import com.amazon.avod.dash.config.bola.BolaConfig;
import com.amazon.avod.dash.config.g2s2.G2S2CVBRSupportConfig;
import com.amazon.avod.dash.config.g2s2.G2S2DownloadConfig;
import com.amazon.avod.dash.config.g2s2.G2S2GraphConfigVOD;
import com.amazon.avod.dash.config.g2s2.G2S2ThroughputBitrateSelectorConfig;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.qahooks.PlaybackQAMetric;
import com.amazon.avod.qahooks.QALog;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * {@link HeuristicsConfigStore} implementation which uses {@link SharedPreferences} to
 * store the heuristics configuration.
 */
public class SharedPreferencesHeuristicsConfigStore implements HeuristicsConfigStore {

    /**
     * Written by reload into the same SharedPreferences as the presets; reload's clear() also
     * erases it, which is why it is rewritten after the presets on every reload.
     */
    private static final String STORED_TIME_KEY = "storedTime";

    /**
     * Empty map passed as the debug-override and partial-config layers when building defaults, so
     * only app presets and the built-in default objects take part.
     */
    private static final ImmutableMap<String, String> NO_VALUE = new ImmutableMap.Builder<String, String>().build();
    /**
     * Editor for the PLAYBACK_HEURISTICS presets; both reading and reload go through it.
     */
    private final ConfigEditor mConfigEditor;
    /**
     * Editor for the debug-override presets; only createMergedHeuristicsConfig reads it.
     */
    private final ConfigEditor mOverridesConfigEditor;

    /**
     * Singleton holder.
     */
    public static class SingletonHolder {
        /**
         * Created during class initialization of this holder, which happens on the first
         * getInstance call; the JVM runs that initialization once, so every caller gets the same
         * store.
         */
        private static final SharedPreferencesHeuristicsConfigStore INSTANCE = new SharedPreferencesHeuristicsConfigStore();

        private SingletonHolder() { }
    }

    /**
     * @return the singleton instance of this class.
     */
    public static SharedPreferencesHeuristicsConfigStore getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Constructs a SharedPreferencesHeuristicsConfigStore backed by the
     * {@link ConfigType#PLAYBACK_HEURISTICS} and {@link ConfigType#DEBUG_OVERRIDES} configs.
     */
    public SharedPreferencesHeuristicsConfigStore() {
        // Both editors come from the registry singleton, so this constructor needs ConfigRegistry
        // to be usable at the time the store is created.
        this(ConfigRegistry.SingletonHolder.sInstance.getConfigEditor(ConfigType.PLAYBACK_HEURISTICS),
                ConfigRegistry.SingletonHolder.sInstance.getConfigEditor(ConfigType.DEBUG_OVERRIDES));
    }

    /**
     * Constructor which allows the config editors to be injected.
     *
     * @param configEditor a ConfigEditor which can be used to edit a {@link ConfigType#PLAYBACK_HEURISTICS} config.
     * @param overridesConfigEditor a ConfigEditor holding the debug overrides.
     */
    public SharedPreferencesHeuristicsConfigStore(final ConfigEditor configEditor,
            final ConfigEditor overridesConfigEditor) {
        // Rejecting null here means every later method can use the editors without checks.
        mConfigEditor = Preconditions.checkNotNull(configEditor, "configEditor");
        mOverridesConfigEditor = Preconditions.checkNotNull(overridesConfigEditor, "overridesConfigEditor");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HeuristicsConfig getDefaultHeuristicsConfig() {
        // Each stored value becomes its toString() text; see convertMap for what happens on a null
        // value.
        final Map<String, String> appPresets = convertMap(mConfigEditor.getAll());

        // Sends the app presets as a JSON note through the no-op QA log before any wrapper is
        // built.
        QALog.NO_OP_QALOG.addMetric(PlaybackQAMetric.NOTE,
                new JSONObject(appPresets)).send();

        // Every wrapper takes the same four arguments: override layer, partial layer, app presets
        // and a default singleton; here the first two are empty.
        final FixedGraphConfig g2s2GraphConfig = new FixedGraphConfig(NO_VALUE,
                NO_VALUE,
                appPresets,
                G2S2GraphConfigVOD.getInstance());

        final FixedDownloadConfig downloadConfig = new FixedDownloadConfig(
                NO_VALUE, NO_VALUE, appPresets, G2S2DownloadConfig.getInstance());
        final FixedCVBRSupportConfig cvbrSupportConfig = new FixedCVBRSupportConfig(
                NO_VALUE, NO_VALUE, appPresets, G2S2CVBRSupportConfig.getInstance());

        final FixedThroughputBitrateSelectorConfig throughputBitrateSelectorConfig = new FixedThroughputBitrateSelectorConfig(
                NO_VALUE,
                NO_VALUE,
                appPresets,
                G2S2ThroughputBitrateSelectorConfig.getInstance());

        final FixedNativeShortBufferHeuristicsConfig nativeShortBufferHeuristicsConfig = new FixedNativeShortBufferHeuristicsConfig(
                NO_VALUE,
                NO_VALUE,
                appPresets,
                G2S2NativeShortBufferHeuristicsConfig.SingletonHolder.INSTANCE);

        final OverridableHeuristicsPlaybackConfig heuristicsPlaybackConfig = new OverridableHeuristicsPlaybackConfig(
                NO_VALUE,
                NO_VALUE,
                appPresets,
                SmoothStreamingPlaybackConfig.INSTANCE,
                LiveStreamingPlaybackConfig.SingletonHolder.INSTANCE,
                SmoothStreamingHeuristicConfig.getInstance(new DeviceConfiguration()),
                ClassifierConfig.INSTANCE
        );

        final FixedQoeConfig qoeConfig = new FixedQoeConfig(
                NO_VALUE,
                NO_VALUE,
                appPresets,
                QoeConfig.INSTANCE);

        final FixedBolaConfig bolaConfig = new FixedBolaConfig(
                NO_VALUE,
                NO_VALUE,
                appPresets,
                BolaConfig.INSTANCE);

        // Only the app presets are searched for the id, because no partial config exists here.
        String heuristicsConfigId = getHeuristicsSettingsId(appPresets);

        return new HeuristicsConfig(g2s2GraphConfig,
                downloadConfig,
                cvbrSupportConfig,
                throughputBitrateSelectorConfig,
                heuristicsPlaybackConfig,
                nativeShortBufferHeuristicsConfig,
                qoeConfig,
                bolaConfig,
                heuristicsConfigId
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HeuristicsConfig createMergedHeuristicsConfig(final Map<String, String> partialConfig) {
        // Null is rejected up front; an empty map is allowed and leaves only debug overrides, app
        // presets and defaults.
        Preconditions.checkNotNull(partialConfig, "partialConfig");

        final Map<String, String> appPresetsFromRegistry = convertMap(mConfigEditor.getAll());
        final Map<String, String> devPresetsFromRegistry = convertMap(mOverridesConfigEditor.getAll());

        final HashMap<String, String> combinedPresets = Maps.newHashMapWithExpectedSize(appPresetsFromRegistry.size()
                + partialConfig.size());
        // putAll order sets precedence in this map: with key k set to "1" in app presets, "2" in
        // partialConfig and "3" in debug overrides, combinedPresets holds "3". The map is used
        // only for the QA log below.
        combinedPresets.putAll(appPresetsFromRegistry);
        combinedPresets.putAll(partialConfig);
        combinedPresets.putAll(devPresetsFromRegistry);


        QALog.NO_OP_QALOG.addMetric(PlaybackQAMetric.NOTE,
                new JSONObject(combinedPresets)).send();

        // Each wrapper gets the three layers as separate maps rather than combinedPresets, so its
        // own lookup decides which layer wins.
        final FixedGraphConfig g2s2GraphConfig = new FixedGraphConfig(devPresetsFromRegistry,
                partialConfig,
                appPresetsFromRegistry,
                G2S2GraphConfigVOD.getInstance());

        final FixedDownloadConfig downloadConfig = new FixedDownloadConfig(devPresetsFromRegistry,
                partialConfig, appPresetsFromRegistry, G2S2DownloadConfig.getInstance());

        final FixedCVBRSupportConfig supportConfig = new FixedCVBRSupportConfig(devPresetsFromRegistry,
                partialConfig, appPresetsFromRegistry, G2S2CVBRSupportConfig.getInstance());


        final FixedThroughputBitrateSelectorConfig throughputBitrateSelectorConfig = new FixedThroughputBitrateSelectorConfig(
                devPresetsFromRegistry,
                partialConfig,
                appPresetsFromRegistry,
                G2S2ThroughputBitrateSelectorConfig.getInstance());

        final FixedNativeShortBufferHeuristicsConfig nativeShortBufferHeuristicsConfig = new FixedNativeShortBufferHeuristicsConfig(
                devPresetsFromRegistry,
                partialConfig,
                appPresetsFromRegistry,
                G2S2NativeShortBufferHeuristicsConfig.SingletonHolder.INSTANCE);

        final OverridableHeuristicsPlaybackConfig heuristicsPlaybackConfig = new OverridableHeuristicsPlaybackConfig(
                devPresetsFromRegistry,
                partialConfig,
                appPresetsFromRegistry,
                SmoothStreamingPlaybackConfig.INSTANCE,
                LiveStreamingPlaybackConfig.SingletonHolder.INSTANCE,
                SmoothStreamingHeuristicConfig.getInstance(new DeviceConfiguration()),
                ClassifierConfig.INSTANCE
        );

        final FixedQoeConfig qoeConfig = new FixedQoeConfig(
                devPresetsFromRegistry,
                partialConfig,
                appPresetsFromRegistry,
                QoeConfig.INSTANCE);

        final FixedBolaConfig bolaConfig = new FixedBolaConfig(
                devPresetsFromRegistry,
                partialConfig,
                appPresetsFromRegistry,
                BolaConfig.INSTANCE);

        // The id comes from partialConfig or else app presets; debug overrides are not consulted,
        // even when they set settingsId.
        String heuristicsConfigId = getHeuristicsSettingsIdForMergedConfig(partialConfig, appPresetsFromRegistry);

        return new HeuristicsConfig(g2s2GraphConfig,
                downloadConfig,
                supportConfig,
                throughputBitrateSelectorConfig,
                heuristicsPlaybackConfig,
                nativeShortBufferHeuristicsConfig,
                qoeConfig,
                bolaConfig,
                heuristicsConfigId
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTimeToLiveMillis() {
        // -1 marks a missing preset, matching the default used for the stored time on the next
        // line.
        final long timeToLiveMillis =
                mConfigEditor.getLongConfig("caching_timeToLiveMillis", -1L);
        final long storedTimeMillis = mConfigEditor.getSharedPreferences().getLong(STORED_TIME_KEY, -1L);
        // Either value missing (for example, before the first reload) yields -1 and a warning
        // instead of a computed lifetime.
        if (timeToLiveMillis == -1 || storedTimeMillis == -1) {
            DLog.warnf("Bad time value. timeToLiveMillis when storing: %s ms. storedTimeMillis: %s ms.",
                    timeToLiveMillis, storedTimeMillis);
            return -1;
        }

        // Remaining lifetime equals stored time plus TTL minus now: stored 1000, TTL 5000, now
        // 4000 gives 2000 ms; after expiry the result goes negative.
        return storedTimeMillis - System.currentTimeMillis() + timeToLiveMillis;
    }

    /**
     * Replaces the stored heuristics configuration with the given key-value pairs and records
     * the time at which they were stored.
     *
     * @param presetKeysAndValues the key-values pairs to reload in the configuration.
     */
    @Override
    public void reload(final Map<String, String> presetKeysAndValues) {
        final SharedPreferences prefs = mConfigEditor.getSharedPreferences();

        final SharedPreferences.Editor prefsEditor = prefs.edit();
        // Clearing first means keys absent from the new map are dropped, not kept from an earlier
        // load.
        prefsEditor.clear();
        for (final Map.Entry<String, String> entry : presetKeysAndValues.entrySet()) {
            prefsEditor.putString(entry.getKey(), entry.getValue());
        }

        // The timestamp goes into the same edit, so it lands together with the presets it
        // describes.
        prefsEditor.putLong(STORED_TIME_KEY, System.currentTimeMillis());
        // commit writes synchronously, so a getTimeToLiveMillis call after reload returns sees the
        // new stamp; its boolean result is not checked.
        prefsEditor.commit();

        DLog.logf("Updated default heuristics configuration");
    }

    /**
     * Turns the editor's Object values into strings with toString(); a null value would throw
     * NullPointerException, and a Long such as the stored time becomes its decimal text.
     */
    private static Map<String, String> convertMap(final Map<String, Object> map) {
        // Sized for the input, since every entry is copied one to one.
        final Map<String, String> convertedMap = Maps.newHashMapWithExpectedSize(map.size());

        for (final Map.Entry<String, Object> entry : map.entrySet()) {
            convertedMap.put(entry.getKey(), entry.getValue().toString());
        }

        return convertedMap;
    }

    /**
     * Retrieves the heuristics config id from the provided map, stored under the key "settingsId".
     *
     * @param keysAndValues - The key-value pairs for the configuration
     * @return String - The identifier for the group of heuristics parameter values used
     */
    public String getHeuristicsSettingsId(final Map<String, String> keysAndValues) {
        // A missing key, or one mapped to null, gives the fixed fallback id, so the result is
        // never null.
        String configId = keysAndValues.get("settingsId");

        if (configId == null) {
            configId = "HeuristicsSettingsIdNotFound";
        }

        return configId;
    }


    /**
     * Retrieves the heuristics config id from the passed in partial config. If the partial config
     * doesn't contain the settings id, it is taken from the app loaded values instead.
     *
     * @param overridingPartialConfig - Partial config overriding default heuristics setting values.
     * @param appLoadedValues Defaulted values provided from the application at runtime.
     * @return String - The identifier for the group of heuristics parameter values used
     */
    public String getHeuristicsSettingsIdForMergedConfig(final Map<String, String> overridingPartialConfig,
                                                         final Map<String, String> appLoadedValues) {

        Preconditions.checkNotNull(overridingPartialConfig, "partialConfigOverrides");

        String configId;
        // containsKey, not a null check, picks the layer: a partial config that maps settingsId to
        // null still wins over the app presets and then falls to the fallback id below.
        if (overridingPartialConfig.containsKey("settingsId")) {
            configId = overridingPartialConfig.get("settingsId");

        } else {
            // appLoadedValues is checked for null only on this branch, so a null map is accepted
            // whenever the partial config has the key.
            Preconditions.checkNotNull(appLoadedValues, "appLoadValues");
            configId = appLoadedValues.get("settingsId");
        }

        // Reached when neither chosen map supplies a value; the same fallback string as
        // getHeuristicsSettingsId keeps both methods consistent.
        if (configId == null) {
            configId = "HeuristicsSettingsIdNotFound";
        }

        return configId;
    }
}
