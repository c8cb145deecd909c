/*
 * Is the shared state one playback session reads and writes while it runs; each part is set once
 * it exists and read by whatever needs it later. The annotations state the rule: most getters are
 * @Nullable, so callers must expect a value that has not been set yet. Most setters are @Nonnull,
 * so such a value cannot be cleared again through this interface. The content session, options,
 * specification, renderer and DRM schemes, and ad plan are @Nonnull on read.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdEnabledPlaybackManager;
import com.amazon.avod.media.ads.internal.state.AsyncAdPlanRetriever;
import com.amazon.avod.media.contentcache.CacheRecord;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.userdownload.PVDownloadPlayerShim;
import com.amazon.avod.userdownload.PauseToken;
import com.google.common.base.Supplier;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What one playback session knows about itself while it is prepared, played and torn down:
 * its content session, specification, DRM and renderer schemes, download, ad plan and engine.
 */
public interface PlaybackSessionContext {
    @Nonnull
    ContentSession getContentSession();

    void setContentSession(@Nonnull ContentSession session);

    @Nullable
    ContentSessionType getContentSessionType();

    void setContentSessionType(@Nonnull ContentSessionType contentSessionType);

    @Nullable
    AudioVideoUrls getAudioVideoUrls();

    /**
     * One of the few setters that accept null, together with the download, storage path and
     * offline key id, so these values can be cleared.
     */
    void setAudioVideoUrls(@Nullable AudioVideoUrls audioVideoUrls);

    @Nullable
    PVDownloadPlayerShim getDownload();

    void setDownload(@Nullable PVDownloadPlayerShim download);

    @Nullable
    PauseToken getDownloadsPausedToken();

    void setDownloadsPausedToken(@Nonnull PauseToken downloadsPausedToken);

    @Nullable
    VideoPlaybackEngine getPlaybackEngine();

    void setPlaybackEngine(@Nonnull VideoPlaybackEngine playbackEngine);

    @Nullable
    PlaybackDataSource getDataSource();

    void setDataSource(@Nonnull PlaybackDataSource dataSource);

    boolean isDashSession();

    /**
     * Carries no nullness annotation, unlike its neighbours; the only setter for it takes a
     * Supplier, not a record.
     */
    CacheRecord getCacheRecord();

    void setCacheRecordSupplier(@Nonnull Supplier<CacheRecord> cacheRecordSupplier);

    @Nullable
    File getStoragePath();

    void setStoragePath(@Nullable File storagePath);

    @Nullable
    DeliveryType getDeliveryType();

    void setDeliveryType(@Nonnull DeliveryType deliveryType);

    @Nonnull
    VideoOptions getVideoOptions();

    @Nonnull
    VideoSpecification getVideoSpec();

    void setVideoSpec(@Nonnull VideoSpecification videoSpec);

    @Nullable
    VideoRenderingSettings getOutputSettings();

    void setOutputSettings(@Nonnull VideoRenderingSettings videoRenderingSettings);

    @Nullable
    AsyncAdPlanRetriever getAsyncAdPlanRetriever();

    void setAsyncAdPlanRetriever(@Nonnull AsyncAdPlanRetriever asyncAdPlanRetriever);

    @Nullable
    AdEnabledPlaybackManager getAdEnabledPlaybackManager();

    void setAdEnabledPlaybackManager(@Nonnull AdEnabledPlaybackManager adEnabledPlaybackManager);

    @Nonnull
    CountDownLatch getTerminationLatch();

    @Nullable
    String getOfflineKeyId();

    void setOfflineKeyId(@Nullable String keyId);

    /**
     * Playback start and primary-player-prepared state each pair a notify call with a boolean
     * query; the interface offers no way to clear them.
     */
    void notifyPlaybackStarted();

    boolean isPlaybackStarted();

    void notifyPrimaryPlayerPrepared();

    boolean isPrimaryPlayerPrepared();

    @Nonnull
    RendererSchemeType getRendererSchemeType();

    void setRendererSchemeType(@Nonnull RendererSchemeType rendererSchemeType);

    @Nonnull
    DrmScheme getDrmScheme();

    void setDrmScheme(@Nonnull DrmScheme drmScheme);

    @Nonnull
    AdPlan getAdPlan();

    void setAdPlan(@Nonnull AdPlan adPlan);
}
