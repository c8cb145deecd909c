/*
 * Flattens a playback settings response into a map of string keys to string values. Each of the
 * two public entry points handles one settings type; both log, report and return an empty map for
 * a null input, and the second does the same for an error carried in the response. Otherwise they
 * pass the settings id, caching, callback and settings bytes to the four-argument transform, which
 * fills one ImmutableMap builder first with fixed common keys and then with keys flattened from
 * the JSON settings. Any IllegalStateException, JSONException or IllegalArgumentException becomes
 * a reported error and an empty map, and errors are reported only when an event reporter was
 * supplied.
 */
package com.amazon.avod.playbackresource;

import com.amazon.atvplaybackresource.Caching;
import com.amazon.atvplaybackresource.Callback;
import com.amazon.atvplaybackresource.PlaybackSettings;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class used to transform PlaybackSettings to a map of key-value entries.
 */
public class PlaybackSettingsTransformer {

    /**
     * Key names are built as section_setting with '_' between parts, the same joining
     * getBaseConfiguration uses, giving caching_timeToLiveMillis here.
     */
    public static final String TIME_TO_LIVE_MILLIS_KEY_NAME_FULL =
            String.format(Locale.US, "%s_%s", "caching", "timeToLiveMillis");

    public static final String DELAY_MILLIS_KEY_NAME_FULL =
            String.format(Locale.US, "%s_%s", "callback", "delayMillis");

    public static final String URL_KEY_NAME_FULL =
            String.format(Locale.US, "%s_%s", "callback", "url");

    /**
     * Null when the no-argument constructor is used; reportSettingsError then skips reporting,
     * while the callers still log.
     */
    public final PlaybackEventReporter mPlaybackEventReporter;

    public PlaybackSettingsTransformer() {
        mPlaybackEventReporter = null;
    }

    public PlaybackSettingsTransformer(final PlaybackEventReporter playbackEventReporter) {
        mPlaybackEventReporter = playbackEventReporter;
    }

    /**
     * Transforms the playback settings into key value pairs.
     * @param playbackSettings PlaybackSettings to transform
     * @return an empty {@link Map<String, String>} if there are any errors parsing the PRS
     *         response, or a populated  {@link Map<String, String>} if parsing was successful
     */
    public Map<String, String> transform(final PlaybackSettings playbackSettings) {
        // A null input yields an empty map rather than an exception, the same result as a parse
        // failure.
        if (playbackSettings == null) {
            final String errorMessage = "PlaybackSettings is null";
            DLog.errorf(errorMessage);
            reportSettingsError(errorMessage);
            return Collections.emptyMap();
        }

        return transform(playbackSettings.settingsId, playbackSettings.caching,
                playbackSettings.callback, playbackSettings.playbackSettings);
    }

    /**
     * Transforms the playback settings into key value pairs.
     * @param playbackSettings PlaybackSettings to transform
     * @return an empty {@link Map<String, String>} if there are any errors parsing the PRS
     *         response, or a populated  {@link Map<String, String>} if parsing was successful
     */
    public Map<String, String> transform(final com.amazon.avod.playbackresourcev2.PlaybackSettings playbackSettings) {
        if (playbackSettings == null) {
            final String errorMessage = String.format(Locale.US, "PlaybackSettings is null");
            DLog.errorf(errorMessage);
            reportSettingsError(errorMessage);
            return Collections.emptyMap();
        }

        // A response that carries an error is treated like a parse failure: no settings are
        // returned, whatever its other fields hold.
        if (playbackSettings.mError.isPresent()) {
            final String errorMessage =
                    String.format("PlaybackSettings response error: %s", playbackSettings.mError.get());
            DLog.errorf(errorMessage);
            reportSettingsError(errorMessage);
            return Collections.emptyMap();
        }

        return transform(playbackSettings.mSettingsId, playbackSettings.mCaching,
                playbackSettings.mCallback, playbackSettings.mPlaybackSettings);
    }

    public final Map<String, String> transform(final Optional<String> settingsId,
                                               final Optional<Caching> caching,
                                               final Optional<Callback> callback,
                                               final Optional<ByteBuffer> playbackSettings)
    {
        // A failure in either step discards the entries added so far, because the builder is built
        // only after both steps succeed; the caller gets either all keys or none.
        try {
            final ImmutableMap.Builder<String, String> playbackSettingsConfiguration =
                    new ImmutableMap.Builder<>();

            // Common values go in first; if the JSON later yields one of the same keys, such as a
            // section caching with setting timeToLiveMillis giving caching_timeToLiveMillis,
            // build() throws IllegalArgumentException for the duplicate key and the whole result
            // becomes empty.
            getCommonValues(settingsId, caching, callback, playbackSettingsConfiguration);
            getBaseConfiguration(playbackSettings, playbackSettingsConfiguration);

            return playbackSettingsConfiguration.build();
        } catch (final IllegalStateException | JSONException | IllegalArgumentException e) {
            final String errorMessage =
                    String.format(Locale.US, "Unable to transform settingsResponse to" +
                            " PlaybackSettings | error: %s", e.getMessage());
            DLog.exceptionf(e, errorMessage);
            reportSettingsError(errorMessage);
            return Collections.emptyMap();
        }
    }

    /*
     * JSON structure:
     * {
     *   "base": {
     *     {section}: {
     *       {setting}: "{value}"
     *     },
     *     "playbackSettingsMap": {
     *       {id}: {
     *         {settingsMap}: {
     *           {setting}: "{value}"
     *         }
     *       }
     *     }
     *   }
     * }
     *
     * Keys are flattened by joining the nested names with '_'.
     */
    @SuppressWarnings("JSONOverloadsVerification")
    public final void getBaseConfiguration(final Optional<ByteBuffer> playbackSettings,
                                           final ImmutableMap.Builder<String, String> playbackSettingsConfiguration)
            throws JSONException, IllegalArgumentException
    {
        // Reads the buffer's remaining bytes as UTF-8 text; the block limits the buffer variable's
        // scope to this decoding.
        final String settingsMapString;
        {
            final ByteBuffer playbackSettingsByteBuffer = playbackSettings.get();
            final byte[] bytes = new byte[playbackSettingsByteBuffer.remaining()];
            playbackSettingsByteBuffer.get(bytes);
            // rewind() sets the buffer position back to zero so the same ByteBuffer, still
            // referenced by the caller, can be read again by a later transform; without it a
            // second read would find no remaining bytes.
            playbackSettingsByteBuffer.rewind();
            settingsMapString = new String(bytes, StandardCharsets.UTF_8);
        }

        final String baseKeyName = "base";
        final JSONObject settingsObject = new JSONObject(settingsMapString);
        // getJSONObject throws JSONException if base is missing or is not an object, and the same
        // holds at every nested level below, so a malformed document yields an empty map.
        final JSONObject baseObject = settingsObject.getJSONObject(baseKeyName);
        @SuppressWarnings("unchecked")
        final Iterator<String> sectionKeyIterator = baseObject.keys();
        while (sectionKeyIterator.hasNext()) {
            final String sectionKeyName = sectionKeyIterator.next().toString();
            final JSONObject sectionObject = baseObject.getJSONObject(sectionKeyName);
            // Only the section named playbackSettingsMap has two extra levels, an id and a
            // settings map name, which gives four-part keys; for example
            // {"abc":{"overrides":{"bitrate":"300"}}} under it yields
            // playbackSettingsMap_abc_overrides_bitrate = 300.
            if (sectionKeyName.equals("playbackSettingsMap")) {
                @SuppressWarnings("unchecked")
                final Iterator<String> idKeyIterator = sectionObject.keys();
                while (idKeyIterator.hasNext()) {
                    final String idKeyName = idKeyIterator.next().toString();
                    final JSONObject idObject = sectionObject.getJSONObject(idKeyName);

                    @SuppressWarnings("unchecked")
                    final Iterator<String> settingsMapsKeyIterator = idObject.keys();
                    while (settingsMapsKeyIterator.hasNext()) {
                        final String settingsMapsKeyName = settingsMapsKeyIterator.next().toString();
                        final JSONObject settingsMapsObject = idObject.getJSONObject(settingsMapsKeyName);

                        @SuppressWarnings("unchecked")
                        final Iterator<String> settingKeyIterator = settingsMapsObject.keys();
                        while (settingKeyIterator.hasNext()) {
                            final String settingKeyName = settingKeyIterator.next().toString();

                            // Names may themselves contain '_', so two different paths can flatten
                            // to the same key, which build() then rejects as a duplicate.
                            playbackSettingsConfiguration.put(String.format(Locale.US,
                                    "%s_%s_%s_%s",
                                    sectionKeyName,
                                    idKeyName,
                                    settingsMapsKeyName,
                                    settingKeyName),
                                    settingsMapsObject.getString(settingKeyName));
                        }
                    }

                }
            } else {
                // Every other section is one level deep: {"player":{"bitrate":"500"}} yields
                // player_bitrate = 500.
                @SuppressWarnings("unchecked")
                final Iterator<String> settingKeyIterator = sectionObject.keys();
                while (settingKeyIterator.hasNext()) {
                    final String settingKeyName = settingKeyIterator.next().toString();
                    playbackSettingsConfiguration.put(String.format(Locale.US, "%s_%s",
                            sectionKeyName,
                            settingKeyName),
                            sectionObject.getString(settingKeyName));
                }
            }

        }
    }

    /**
     * settingsId, caching, callback and the callback URL must all be present, or get() throws
     * IllegalStateException; an absent timeToLiveMillis or delayMillis defaults to 0 and is stored
     * as the string "0".
     */
    public final void getCommonValues(final Optional<String> settingsId,
                                      final Optional<Caching> caching,
                                      final Optional<Callback> callback,
                                      final ImmutableMap.Builder<String, String> playbackSettingsConfiguration)
    {
        playbackSettingsConfiguration.put("settingsId", settingsId.get());
        playbackSettingsConfiguration.put(TIME_TO_LIVE_MILLIS_KEY_NAME_FULL,
                String.valueOf(caching.get().timeToLiveMillis.or(0L)));

        playbackSettingsConfiguration.put(DELAY_MILLIS_KEY_NAME_FULL,
                String.valueOf(callback.get().delayMillis.or(0L)));

        playbackSettingsConfiguration.put(URL_KEY_NAME_FULL, callback.get().url.get());
    }

    /**
     * A null message is rejected with NullPointerException even when no reporter is set; the event
     * name is always SettingsParseError.
     */
    public final void reportSettingsError(final String errorMessage) {
        Preconditions.checkNotNull(errorMessage, "errorMessage");

        if (mPlaybackEventReporter != null) {
            mPlaybackEventReporter.reportError("SettingsParseError", errorMessage, null);
        }
    }
}
