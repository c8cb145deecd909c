/*
 * Produces native-backed heuristics for DASH playback: get assembles a fixed HeuristicsConfig from
 * singleton configs and wraps it, together with the stored native libraries loader, in a new
 * DashHeuristicsJni.
 */
package com.amazon.avod.dash;

import com.amazon.avod.content.HeuristicsProvider;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.shortbuffer.G2S2NativeShortBufferHeuristicsConfig;
import com.amazon.avod.content.urlvending.QoeConfig;
import com.amazon.avod.dash.config.bola.BolaConfig;
import com.amazon.avod.dash.config.downloadtogo.BackgroundDownloadConfig;
import com.amazon.avod.dash.config.g2s2.G2S2CVBRSupportConfig;
import com.amazon.avod.dash.config.g2s2.G2S2GraphConfigLive;
import com.amazon.avod.dash.config.g2s2.G2S2ThroughputBitrateSelectorConfig;
import com.amazon.avod.dash.config.miyagi.HeuristicsConfig;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.playback.ContentType;
import com.google.common.base.Preconditions;

import java.util.Map;

/**
 * DASH implementation of {@link HeuristicsProvider}.
 */
public class DashHeuristicsProvider implements HeuristicsProvider {

    /**
     * Loader passed to each DashHeuristicsJni; the constructor rejects null with a
     * NullPointerException naming the argument.
     */
    public final PlaybackNativeLibrariesLoader mPlaybackNativeLibrariesLoader;

    public DashHeuristicsProvider(final PlaybackNativeLibrariesLoader playbackNativeLibrariesLoader) {
        mPlaybackNativeLibrariesLoader = Preconditions.checkNotNull(playbackNativeLibrariesLoader, "playbackNativeLibrariesLoader");
    }

    /**
     * Neither contentType nor heuristicsSettings is read, so each call gives the same
     * configuration.
     */
    @Override
    public Heuristics get(final ContentType contentType, final Map<String, String> heuristicsSettings) {
        HeuristicsConfig heuristicsConfig;
        // The argument list matches DashBackgroundDownloadHeuristicsProvider exactly, including
        // the background download config instance and the null fifth argument, so both providers
        // produce the same settings.
        heuristicsConfig = new HeuristicsConfig(G2S2GraphConfigLive.getInstance(),
                BackgroundDownloadConfig.getInstanceForBackgroundDownload(),
                G2S2CVBRSupportConfig.getInstance(),
                G2S2ThroughputBitrateSelectorConfig.getInstance(),
                null,
                G2S2NativeShortBufferHeuristicsConfig.SingletonHolder.INSTANCE,
                QoeConfig.INSTANCE,
                BolaConfig.INSTANCE,
                "HeuristicsSettingsIdG2S2");

        // A fresh DashHeuristicsJni per call; no instance is reused.
        return new DashHeuristicsJni(mPlaybackNativeLibrariesLoader, heuristicsConfig);
    }
}
