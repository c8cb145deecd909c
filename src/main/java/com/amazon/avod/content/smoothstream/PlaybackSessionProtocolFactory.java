/*
 * Groups the dependencies a playback session protocol needs into public final fields, set once by
 * the constructor and read directly by users. These are the MP4 fragment parser, the streaming
 * config, the default quality configuration, the content event bus, the DRM scheme, the event
 * reporter and the Android context.
 */
package com.amazon.avod.content.smoothstream;

import android.content.Context;

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.drm.DrmScheme;
import com.google.common.base.Preconditions;

public class PlaybackSessionProtocolFactory {
    public final Mp4FragmentParser mMp4FragmentParser;
    public final SmoothStreamingPlaybackConfig mConfig;
    public final DefaultQualityConfiguration mQualityConfiguration;
    public final ContentManagementEventBus mContentTransport;
    public final DrmScheme mDrmScheme;
    public final PlaybackEventReporter mPlaybackEventReporter;
    /**
     * Stores the context passed in as appContext.
     */
    public final Context mContext;

    public PlaybackSessionProtocolFactory(
            final Mp4FragmentParser mp4FragmentParser,
            final SmoothStreamingPlaybackConfig config,
            final DefaultQualityConfiguration qualityConfiguration,
            final ContentManagementEventBus contentTransport,
            final DrmScheme drmScheme,
            final PlaybackEventReporter playbackEventReporter,
            final Context appContext) {
        mMp4FragmentParser = mp4FragmentParser;
        mConfig = config;
        mContentTransport = contentTransport;
        mQualityConfiguration = qualityConfiguration;
        // Only drmScheme, playbackEventReporter and appContext are null-checked, each failing fast
        // with a NullPointerException that names the argument. The parser, config, quality
        // configuration and transport are stored as given and may be null.
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
        mPlaybackEventReporter = Preconditions.checkNotNull(playbackEventReporter,
                "playbackEventReporter");
        mContext = Preconditions.checkNotNull(appContext, "appContext");
    }
}
