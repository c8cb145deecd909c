/*
 * Groups what the loading task needs to fetch default settings: the HTTP service client from its
 * singleton holder, a settings transformer and a configuration validator, an event reporter, and a
 * response parser. The task reads these public fields directly to build and send the request, turn
 * the PlaybackSettings response into a string map, validate that map and report failures. Apart
 * from the parser's fixed save file name, the class itself holds no logic.
 */
package com.amazon.avod.media.service.playbackoptimizationservice;

import com.amazon.atvplaybackresource.PlaybackSettings;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.json.ServiceResponseParser;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playbackresource.PlaybackSettingsTransformer;
import com.amazon.bolthttp.Request;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class DefaultHeuristicsSettingsFetcher {

    public final ServiceClient mHttpServiceClient;
    public final PlaybackSettingsTransformer mPlaybackSettingsTransformer;
    public final HeuristicsConfigurationValidator mHeuristicsConfigurationValidator;
    public final PlaybackEventReporter mPlaybackEventReporter;

    public DefaultHeuristicsSettingsFetcher(@Nonnull final PlaybackEventReporter playbackEventReporter) {
        ServiceClient serviceClient = ServiceClient.SingletonHolder.sInstance;
        // The transformer is given the same event reporter that the task uses for its own error
        // reports.
        PlaybackSettingsTransformer playbackSettingsTransformer = new PlaybackSettingsTransformer(playbackEventReporter);
        HeuristicsConfigurationValidator validator = new HeuristicsConfigurationValidator();
        mHttpServiceClient = Preconditions.checkNotNull(serviceClient, "httpServiceClient");
        mPlaybackSettingsTransformer =
                Preconditions.checkNotNull(playbackSettingsTransformer, "playbackSettingsTransformer");
        mHeuristicsConfigurationValidator = Preconditions.checkNotNull(validator, "validator");
        mPlaybackEventReporter = Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
    }

    /*
    Parser for the default settings response; saved responses use the file name
    "GetDefaultSettings.json".
     */
    public final ServiceResponseParser<PlaybackSettings> mSettingsResponseParser =
            new ServiceResponseParser<PlaybackSettings>(
                    new PlaybackSettings.Parser(JacksonCache.OBJECT_MAPPER)) {
                @Override
                public String getSaveFilename(
                        @Nonnull final Request<PlaybackSettings> request) {
                    // Every request maps to this same save file name, whatever its parameters.
                    return "GetDefaultSettings.json";
                }
            };
}
