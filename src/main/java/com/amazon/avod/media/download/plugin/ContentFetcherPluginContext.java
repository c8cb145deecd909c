package com.amazon.avod.media.download.plugin;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.avod.content.image.TrickplayManifest;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Context information for {@link ContentFetcherPlugin}s.
 * Includes all information about the {@link VideoSpecification} the
 * plugin is operating under as well as event reporting.
 */
public class ContentFetcherPluginContext {

    /**
     * Keep one entry per PluginSessionType constant. The static block below checks this map
     * against the enum when the class loads.
     */
    public static final ImmutableMap<PluginSessionType, ConsumptionType> SESSION_TO_CONSUMTION_TYPE =
            new ImmutableMap.Builder<PluginSessionType, ConsumptionType>()
                    .put(PluginSessionType.PLAYBACK, ConsumptionType.Streaming)
                    .put(PluginSessionType.DOWNLOAD, ConsumptionType.Download)
                    .build();

    static {
        Preconditions2.checkFullKeyMapping(PluginSessionType.class, SESSION_TO_CONSUMTION_TYPE);
    }

    public final VideoSpecification mVideoSpec;
    public final File mStoragePath;
    public final PlaybackEventReporter mEventReporter;
    public final PluginSessionType mSessionType;
    public final TrickplayManifest mLiveTrickplayManifest;
    /**
     * Stored as passed in, not copied, so later changes the caller makes to the map are visible
     * here.
     */
    public final Map<String, String> mSessionContext;

    /**
     * Creates a new ContentFetcherPluginContext
     */
    public ContentFetcherPluginContext(final @Nonnull VideoSpecification videoSpec,
                                       final @Nonnull File storagePath,
                                       final @Nonnull PlaybackEventReporter eventReporter,
                                       final @Nonnull PluginSessionType sessionType,
                                       final boolean isTrailer,
                                       final @Nullable TrickplayManifest liveTrickplayManifest,
                                       final @Nonnull Map<String, String> sessionContext) {
        mVideoSpec = Preconditions.checkNotNull(videoSpec, "videoSpec");
        mStoragePath = Preconditions.checkNotNull(storagePath, "storagePath");
        mEventReporter = Preconditions.checkNotNull(eventReporter, "eventReporter");
        mSessionType = Preconditions.checkNotNull(sessionType, "sessionType");
        // Only the trickplay manifest may be null. The other references are checked here and throw
        // NullPointerException when null.
        mLiveTrickplayManifest = liveTrickplayManifest;
        mSessionContext = Preconditions.checkNotNull(sessionContext, "mSessionContext");
    }

    /**
     * @return The target consumption type (Streaming or Download) for the plugin-fetched
     *         resource
     */
    @Nonnull
    public ConsumptionType getConsumptionType() {
        // This is null only if the map lacks the session type. checkNotNull then throws with a
        // message that names the type.
        final ConsumptionType consumptionType = SESSION_TO_CONSUMTION_TYPE.get(mSessionType);
        return Preconditions.checkNotNull(consumptionType,
                String.format("No valid ConsumptionType mapping found for %s", mSessionType.toString()));
    }

    /**
     * @return true if the video is a trailer
     * @deprecated please use mVideoSpec.isTrailer() instead
     */
    @Deprecated
    public boolean isTrailer() {
        // mVideoSpec is checked non-null in the constructor.
        return mVideoSpec.isTrailer();
    }

    /**
     * Specifies the preferred consumption type that the downloaded content should
     * be optimized for
     */
    public enum PluginSessionType {
        PLAYBACK, DOWNLOAD
    }
}
