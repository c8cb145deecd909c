/*
 * Holds the state that the steps of a DAG-based playback workflow share: options, renderer and DRM
 * choice, vended URLs, content session, download, engine, ad plan and progress flags. The
 * constructor fixes the video options and fulfillment reporter, and derives the renderer scheme
 * type and DRM scheme from the video spec through the renderer scheme controller. Every other
 * value starts null or at a default and is filled in later by the workflow through setters or the
 * public fields. Most setters reject null with Preconditions, while setAudioVideoUrls also
 * forwards the title rendition to the fulfillment reporter. Getters return fields directly with no
 * locking, and the single-count termination latch is the only coordination object kept here.
 */
package com.amazon.avod.playback.session.workflow;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdEnabledPlaybackManager;
import com.amazon.avod.media.ads.internal.EmptyAdPlan;
import com.amazon.avod.media.ads.internal.state.AsyncAdPlanRetriever;
import com.amazon.avod.media.contentcache.CacheRecord;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDeviceFulfillmentReporter;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.userdownload.PVDownloadPlayerShim;
import com.amazon.avod.userdownload.PauseToken;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Playback session context for DAG-based playback workflows.
 */
public class DAGBasedPlaybackSessionContext implements PlaybackSessionContext {
    /** The set of video options that will be used as a basis for content playback. */
    @Nonnull public final VideoOptions mVideoOptions;

    /** The renderer scheme type used for playback. */
    @Nonnull public RendererSchemeType mRendererSchemeType;
    
    /** Urls needed for playback, returned by the URL vending service. */
    @Nullable public AudioVideoUrls mAudioVideoUrls;
    
    /** Ad Plan for video being played. */
    @Nonnull public AdPlan mAdPlan = EmptyAdPlan.INSTANCE;

    /** Manages playback and providing user interface for ad-enabled titles. */
    @Nullable public AdEnabledPlaybackManager mAdEnabledPlaybackManager;
    
    /** Token held while downloads are paused. */
    @Nullable public PauseToken mDownloadsPausedToken = null;
    
    /** Engine used to play video for this session. */
    @Nullable public VideoPlaybackEngine mPlaybackEngine;
    
    /** Data about the video we are trying to play. */
    @Nullable public PlaybackDataSource mDataSource;

    /** The type of content being consumed. */
    @Nullable public DeliveryType mDeliveryType;
    
    /** Used to retrieve the cache record of the downloaded title. */
    @Nullable public Supplier<CacheRecord> mCacheRecordSupplier;
    
    /** The download used for playback, if any. */
    @Nullable public PVDownloadPlayerShim mUserDownload;
    
    /** Represents either downloaded content or a streaming content session. */
    @Nullable public ContentSession mSession;

    /** Determines the type of session that will be created. */
    @Nullable public ContentSessionType mContentSessionType;

    /** Spec of the video that is being downloaded or played back. */
    @Nullable public VideoSpecification mVideoSpec;
    
    /** Renderer settings for video that is being played back. */
    @Nullable public VideoRenderingSettings mOutputSettings;

    /** Location where title is stored. */
    @Nullable public File mStoragePath = null;

    /** Fulfillment reporter used to report the title rendition. */
    @Nonnull public final AloysiusDeviceFulfillmentReporter mAloysiusDeviceFulfillmentReporter;
    
    /** DRM scheme used for playback. */
    @Nonnull public DrmScheme mDrmScheme;
    
    /** Key id from offline DRM session initialization */
    @Nullable public String mOfflineKeyId = null;
    
    /** Latch used to signal termination of the session. */
    public final CountDownLatch mTerminationLatch = new CountDownLatch(1);
    
    /** Flag to check if playback has started. */
    public boolean mPlaybackStarted = false;
    
    /**
     * One-way flag, like mPlaybackStarted: only notifyPrimaryPlayerPrepared changes it, always to
     * true, and nothing in this class resets it.
     */
    public boolean mIsPrimaryPlayerPrepared = false;
    
    /**
     * @param videoOptions The video options for this context. 
     * @param rendererSchemeController The renderer scheme controller for this context. 
     * @param aloysiusDeviceFulfillmentReporter Fulfillment reporter. 
     * @param videoSpec the video spec for this context.
     */
    public DAGBasedPlaybackSessionContext(
            @Nonnull final VideoOptions videoOptions,
            @Nonnull final RendererSchemeController rendererSchemeController,
            @Nonnull final AloysiusDeviceFulfillmentReporter aloysiusDeviceFulfillmentReporter,
            @Nonnull final VideoSpecification videoSpec) {
        // Each argument is checked before use, so a null argument fails construction with a
        // NullPointerException naming that parameter.
        mVideoOptions = Preconditions.checkNotNull(videoOptions, "videoOptions");
        
        Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        // The spec's scheme string picks the requested renderer; an unrecognized string becomes
        // null through orNull, so the controller gets no preference and chooses on its own. The
        // second argument is also passed as null.
        mVideoSpec = Preconditions.checkNotNull(videoSpec, "videoSpecification");
        RendererScheme rendererScheme = rendererSchemeController.getRendererScheme(
                RendererSchemeType.fromSchemeString(mVideoSpec.mRendererSchemeTypeString).orNull(), null);
        // The type comes from the scheme the controller actually returned, not from the spec
        // string.
        mRendererSchemeType = rendererScheme.getSchemeType();
        // The DRM scheme comes from the chosen renderer's DRM framework, so renderer and DRM start
        // out paired; if the framework has no current scheme, construction fails at the check
        // below.
        DrmScheme currentDrmScheme = rendererScheme.getDrmFramework().getCurrentDrmScheme();
        mDrmScheme = Preconditions.checkNotNull(currentDrmScheme, "drmScheme");
        
        // The reporter is checked last, so a null reporter is reported only after the renderer
        // lookup has run.
        mAloysiusDeviceFulfillmentReporter = Preconditions.checkNotNull(aloysiusDeviceFulfillmentReporter, "aloysiusDeviceFulfillmentReporter");
    }
    
    @Override
    @Nonnull
    public ContentSession getContentSession() {
        // Declared non-null, yet mSession stays null until setContentSession is called, so callers
        // depend on the workflow having set the session first.
        return mSession;
    }
    
    @Override
    public void setContentSession(@Nonnull final ContentSession session) {
        // Null is rejected, so once set the session cannot be cleared through this method.
        mSession = Preconditions.checkNotNull(session, "session");
    }
    
    @Override
    @Nullable
    public ContentSessionType getContentSessionType() {
        return mContentSessionType;
    }
    
    @Override
    public void setContentSessionType(@Nonnull final ContentSessionType contentSessionType) {
        mContentSessionType = Preconditions.checkNotNull(contentSessionType, "contentSessionType");
    }
    
    @Override
    @Nullable
    public AudioVideoUrls getAudioVideoUrls() {
        return mAudioVideoUrls;
    }

    @Override
    public void setAudioVideoUrls(@Nullable final AudioVideoUrls audioVideoUrls) {
        mAudioVideoUrls = audioVideoUrls;
        // Reports on every call, including a clear: passing null stores null and reports a null
        // rendition, while non-null URLs report their mReturnedTitleRendition.
        mAloysiusDeviceFulfillmentReporter.reportTitleRendition(audioVideoUrls == null ? null : audioVideoUrls.mReturnedTitleRendition);
    }    

    @Override
    @Nullable
    public PVDownloadPlayerShim getDownload() {
        return mUserDownload;
    }

    @Override
    public void setDownload(@Nullable final PVDownloadPlayerShim download) {
        // Accepts null, so a download can be detached; getDownload then returns null.
        mUserDownload = download;
    }
    
    @Override
    @Nullable
    public PauseToken getDownloadsPausedToken() {
        return mDownloadsPausedToken;
    }
    
    @Override
    public void setDownloadsPausedToken(@Nonnull final PauseToken downloadsPausedToken) {
        // Unlike setDownload, this rejects null, so the held pause token can be replaced but not
        // cleared here.
        mDownloadsPausedToken = Preconditions.checkNotNull(downloadsPausedToken, "pauseToken");
    }
    
    @Override
    @Nullable
    public VideoPlaybackEngine getPlaybackEngine() {
        return mPlaybackEngine;
    }
    
    @Override
    public void setPlaybackEngine(@Nonnull final VideoPlaybackEngine playbackEngine) {
        mPlaybackEngine = Preconditions.checkNotNull(playbackEngine, "engine");
    }
    
    @Override
    @Nullable
    public PlaybackDataSource getDataSource() {
        return mDataSource;
    }

    @Override
    public void setDataSource(@Nonnull final PlaybackDataSource dataSource) {
        mDataSource = Preconditions.checkNotNull(dataSource, "dataSource");
    }

    @Override
    public boolean isDashSession() {
        // Only the first content URL decides. With no URLs, or an empty list, the result is false;
        // with a list whose first entry is a DASH URL followed by any other kind, the result is
        // true.
        return mAudioVideoUrls != null
                && !mAudioVideoUrls.mContentUrls.isEmpty()
                && ContentUrl.isDashUrl(mAudioVideoUrls.mContentUrls.get(0));
    }

    @Nullable
    @Override
    public CacheRecord getCacheRecord() {
        // The supplier runs on each call, so every call fetches the record anew rather than
        // caching it. Before a supplier is set, the result is null.
        return mCacheRecordSupplier != null ? mCacheRecordSupplier.get() : null;
    }

    @Override
    public void setCacheRecordSupplier(@Nonnull final Supplier<CacheRecord> cacheRecordSupplier) {
        mCacheRecordSupplier = Preconditions.checkNotNull(cacheRecordSupplier, "cacheRecordSupplier");
    }

    @Override
    @Nullable
    public File getStoragePath() {
        return mStoragePath;
    }

    @Override
    public void setStoragePath(@Nullable final File storagePath) {
        // Null is allowed, leaving the title location unknown.
        mStoragePath = storagePath;
    }

    @Override
    @Nullable
    public DeliveryType getDeliveryType() {
        return mDeliveryType;
    }

    @Override
    public void setDeliveryType(@Nonnull final DeliveryType deliveryType) {
        mDeliveryType = Preconditions.checkNotNull(deliveryType, "deliveryType");
    }
    
    @Override
    @Nonnull
    public VideoOptions getVideoOptions() {
        return mVideoOptions;
    }
    
    @Override
    @Nonnull
    public VideoSpecification getVideoSpec() {
        // Never null: the constructor sets it and setVideoSpec rejects null.
        return mVideoSpec;
    }
    
    @Override
    public void setVideoSpec(@Nonnull final VideoSpecification videoSpec) {
        // Only the spec changes; the renderer scheme type and DRM scheme derived from the
        // constructor's spec are not re-derived.
        mVideoSpec = Preconditions.checkNotNull(videoSpec, "videoSpec");
    }
    
    @Override
    @Nullable
    public VideoRenderingSettings getOutputSettings() {
        return mOutputSettings;
    }
    
    @Override
    public void setOutputSettings(@Nonnull final VideoRenderingSettings videoRenderingSettings) {
        mOutputSettings = Preconditions.checkNotNull(videoRenderingSettings, "settings");
    }
    
    @Override
    @Nullable
    public AsyncAdPlanRetriever getAsyncAdPlanRetriever() {
        // No retriever is kept: this getter always returns null, and setAsyncAdPlanRetriever below
        // ignores its argument.
        return null;
    }
    
    @Override
    public void setAsyncAdPlanRetriever(@Nonnull final AsyncAdPlanRetriever asyncAdPlanRetriever) {
    }

    @Override
    @Nullable
    public AdEnabledPlaybackManager getAdEnabledPlaybackManager() {
        return mAdEnabledPlaybackManager;
    }
    
    @Override
    public void setAdEnabledPlaybackManager(@Nonnull final AdEnabledPlaybackManager adEnabledPlaybackManager) {
        mAdEnabledPlaybackManager = Preconditions.checkNotNull(adEnabledPlaybackManager, "adEnabledPlaybackManager");
    }
    
    @Override
    @Nonnull
    public CountDownLatch getTerminationLatch() {
        // The count is one, so a single countDown releases every thread waiting on it; a
        // CountDownLatch cannot be reset, so one context signals termination at most once.
        return mTerminationLatch;
    } 
    
    @Override
    @Nullable
    public String getOfflineKeyId() {
        return mOfflineKeyId;
    }

    @Override
    public void setOfflineKeyId(@Nullable final String keyId) {
        // Accepts null, so a key id from an earlier offline DRM initialization can be cleared.
        mOfflineKeyId = keyId;
    }

    @Override
    public void notifyPlaybackStarted() {
        // Only ever sets true; there is no call that marks playback as not started again.
        mPlaybackStarted = true;
    }
    
    @Override
    public boolean isPlaybackStarted() {
        return mPlaybackStarted;
    }
    
    @Override
    public void notifyPrimaryPlayerPrepared() {
        // Like notifyPlaybackStarted, this is one-way, so isPrimaryPlayerPrepared stays true for
        // the rest of the context's life.
        mIsPrimaryPlayerPrepared = true;
    }
    
    @Override
    public boolean isPrimaryPlayerPrepared() {
        return mIsPrimaryPlayerPrepared;
    }

    @Override
    @Nonnull
    public RendererSchemeType getRendererSchemeType() {
        return mRendererSchemeType;
    }
    
    @Override
    public void setRendererSchemeType(@Nonnull final RendererSchemeType rendererSchemeType) {
        // Replaces the constructor-derived type without touching mDrmScheme; set the DRM scheme
        // separately with setDrmScheme if it should follow.
        mRendererSchemeType = Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");
    }

    @Override
    @Nonnull
    public DrmScheme getDrmScheme() {
        return mDrmScheme;
    }
    
    @Override
    public void setDrmScheme(@Nonnull final DrmScheme drmScheme) {
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
    }

    @Override
    @Nonnull
    public AdPlan getAdPlan() {
        // mAdPlan starts as EmptyAdPlan.INSTANCE and setAdPlan rejects null, so this never returns
        // null, even for titles with no ads.
        return mAdPlan;
    }

    @Override
    public void setAdPlan(@Nonnull final AdPlan adPlan) {
        mAdPlan = Preconditions.checkNotNull(adPlan, "adPlan");
    }
}
