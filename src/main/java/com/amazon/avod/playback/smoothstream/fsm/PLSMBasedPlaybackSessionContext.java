/*
 * Holds the mutable per-session state that every lifecycle state reads and writes through the
 * PlaybackSessionContext accessors. Construction resolves the renderer scheme type and DRM scheme
 * from the video specification through the renderer scheme controller, so both are set before any
 * state reads them. Most setters reject null with Preconditions, while the URL, offline key,
 * download and storage path setters accept null. Ad plan and ad manager accessors always throw
 * UnsupportedOperationException. The ad plan retriever is stored only when mIsSSAIEnabled is true.
 */
package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdEnabledPlaybackManager;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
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

/**
 * Context for the MediaPlayer state machine. This object is shared by all states.
 */
@Deprecated
public class PLSMBasedPlaybackSessionContext implements PlaybackSessionContext {

    /**
     * Fields are public, so they can be read or assigned directly as well as through the
     * accessors; direct assignment bypasses the setters' null checks.
     */
    public ContentSession mSession;
    public final VideoOptions mVideoOptions;
    public AudioVideoUrls mAudioVideoUrls;
    public RendererSchemeType mRendererSchemeType;
    public ContentSessionType mContentSessionType;
    public DrmScheme mDrmScheme;
    public PlaybackDataSource mDataSource;
    public Supplier<CacheRecord> mCacheRecordSupplier;
    public DeliveryType mDeliveryType;
    public PVDownloadPlayerShim mUserDownload;
    /**
     * Set once by notifyPlaybackStarted and never reset by this class.
     */
    public boolean mPlaybackStarted = false;
    /**
     * Stays null unless ActiveState pauses downloads, which happens only when the
     * pause-while-streaming config flag is on.
     */
    public PauseToken mDownloadsPausedToken = null;
    public VideoRenderingSettings mOutputSettings;
    public AsyncAdPlanRetriever mAsyncAdPlanRetriever;
    /**
     * A count of one means a single countDown releases every waiter. A CountDownLatch cannot be
     * reset, so a context supports one termination.
     */
    public final CountDownLatch mTerminationLatch = new CountDownLatch(1);
    public File mStoragePath = null;
    public boolean mIsPrimaryPlayerPrepared = false;
    /**
     * Read once from the AdsConfig singleton at construction; later config changes do not affect
     * an existing context.
     */
    public final boolean mIsSSAIEnabled = AdsConfig.getInstance().isSSAIEnabled();
    public String mOfflineKeyId = null;
    public VideoPlaybackEngine mPlaybackEngine;
    public final AloysiusDeviceFulfillmentReporter mAloysiusDeviceFulfillmentReporter;
    public VideoSpecification mVideoSpec;

    public PLSMBasedPlaybackSessionContext(final VideoOptions videoOptions,
            final RendererSchemeController rendererSchemeController,
            final AloysiusDeviceFulfillmentReporter aloysiusDeviceFulfillmentReporter,
            final VideoSpecification videoSpec) {
        Preconditions.checkNotNull(videoOptions, "videoOptions");
        mVideoOptions = videoOptions;
        Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        Preconditions.checkNotNull(videoSpec, "videoSpecification");
        mVideoSpec = videoSpec;

        // An unrecognised scheme string becomes null through orNull, and the controller is asked
        // with a null second argument. The stored type is whatever the returned scheme reports,
        // not the parsed string itself.
        final RendererScheme rendererScheme =
                rendererSchemeController.getRendererScheme(RendererSchemeType.fromSchemeString(mVideoSpec.mRendererSchemeTypeString).orNull(), null);
        mRendererSchemeType = rendererScheme.getSchemeType();

        // The DRM scheme comes from the resolved renderer scheme's DRM framework; a null current
        // scheme makes construction fail.
        final DrmScheme currentDrmScheme = rendererScheme.getDrmFramework().getCurrentDrmScheme();
        Preconditions.checkNotNull(currentDrmScheme, "drmScheme");
        mDrmScheme = currentDrmScheme;

        Preconditions.checkNotNull(aloysiusDeviceFulfillmentReporter, "aloysiusDeviceFulfillmentReporter");
        mAloysiusDeviceFulfillmentReporter = aloysiusDeviceFulfillmentReporter;
    }

    @Override
    public ContentSession getContentSession() {
        return mSession;
    }

    @Override
    public void setContentSession(final ContentSession session) {
        Preconditions.checkNotNull(session, "session");
        mSession = session;
    }

    @Override
    public VideoOptions getVideoOptions() {
        return mVideoOptions;
    }

    @Override
    public AudioVideoUrls getAudioVideoUrls() {
        return mAudioVideoUrls;
    }

    @Override
    public void setAudioVideoUrls(final AudioVideoUrls audioVideoUrls) {
        mAudioVideoUrls = audioVideoUrls;
        // Every assignment is reported, including null, which clears the URLs and reports a null
        // rendition.
        mAloysiusDeviceFulfillmentReporter.reportTitleRendition(audioVideoUrls == null ? null : audioVideoUrls.mReturnedTitleRendition);
    }

    @Override
    public String getOfflineKeyId() {
        return mOfflineKeyId;
    }

    @Override
    public void setOfflineKeyId(final String offlineKeyId) {
        mOfflineKeyId = offlineKeyId;
    }

    @Override
    public RendererSchemeType getRendererSchemeType() {
        return mRendererSchemeType;
    }

    @Override
    public void setRendererSchemeType(final RendererSchemeType rendererSchemeType) {
        Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");
        mRendererSchemeType = rendererSchemeType;
    }

    @Override
    public DrmScheme getDrmScheme() {
        return mDrmScheme;
    }

    @Override
    public void setDrmScheme(final DrmScheme drmScheme) {
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        mDrmScheme = drmScheme;
    }

    @Override
    public ContentSessionType getContentSessionType() {
        return mContentSessionType;
    }

    @Override
    public void setContentSessionType(final ContentSessionType contentSessionType) {
        Preconditions.checkNotNull(contentSessionType, "contentSessionType");
        mContentSessionType = contentSessionType;
    }

    @Override
    public PlaybackDataSource getDataSource() {
        return mDataSource;
    }

    @Override
    public void setDataSource(final PlaybackDataSource dataSource) {
        Preconditions.checkNotNull(dataSource, "dataSource");
        mDataSource = dataSource;
    }

    @Override
    public CacheRecord getCacheRecord() {
        // The supplier is queried on each call, so successive calls can return different records.
        // Before a supplier is set, the result is null.
        if (mCacheRecordSupplier != null) {
            return mCacheRecordSupplier.get();
        }
        return null;
    }

    @Override
    public void setCacheRecordSupplier(final Supplier<CacheRecord> cacheRecordSupplier) {
        Preconditions.checkNotNull(cacheRecordSupplier, "cacheRecordSupplier");
        mCacheRecordSupplier = cacheRecordSupplier;
    }

    @Override
    public DeliveryType getDeliveryType() {
        return mDeliveryType;
    }

    @Override
    public void setDeliveryType(final DeliveryType deliveryType) {
        Preconditions.checkNotNull(deliveryType, "deliveryType");
        mDeliveryType = deliveryType;
    }

    @Override
    public PVDownloadPlayerShim getDownload() {
        return mUserDownload;
    }

    @Override
    public void setDownload(final PVDownloadPlayerShim download) {
        mUserDownload = download;
    }

    @Override
    public boolean isPlaybackStarted() {
        return mPlaybackStarted;
    }

    @Override
    public void notifyPlaybackStarted() {
        // One-way flag with no matching reset.
        mPlaybackStarted = true;
    }

    @Override
    public VideoRenderingSettings getOutputSettings() {
        return mOutputSettings;
    }

    @Override
    public void setOutputSettings(final VideoRenderingSettings outputSettings) {
        Preconditions.checkNotNull(outputSettings, "settings");
        mOutputSettings = outputSettings;
    }

    @Override
    public PauseToken getDownloadsPausedToken() {
        return mDownloadsPausedToken;
    }
    /**
     * Rejects null, so the token cannot be cleared through this setter once stored.
     */
    @Override
    public void setDownloadsPausedToken(final PauseToken pausedToken) {
        Preconditions.checkNotNull(pausedToken, "pauseToken");
        mDownloadsPausedToken = pausedToken;
    }

    @Override
    public File getStoragePath() {
        return mStoragePath;
    }

    @Override
    public void setStoragePath(final File storagePath) {
        mStoragePath = storagePath;
    }

    /**
     * Indicate the prepare operation has completed.
     */
    @Override
    public void notifyPrimaryPlayerPrepared() {
        // One-way, like mPlaybackStarted; no method here sets it back to false.
        mIsPrimaryPlayerPrepared = true;
    }

    /**
     * @return true if the prepare operation has completed.
     */
    @Override
    public boolean isPrimaryPlayerPrepared() {
        return mIsPrimaryPlayerPrepared;
    }

    /*
     * A latch which gets trigged when the player has been successfully allowed to terminate.
     */
    @Override
    public CountDownLatch getTerminationLatch() {
        // Returns the same latch instance on every call, so all callers wait on and count down one
        // shared latch.
        return mTerminationLatch;
    }

    @Override
    public AsyncAdPlanRetriever getAsyncAdPlanRetriever() {
        return mAsyncAdPlanRetriever;
    }

    @Override
    public void setAsyncAdPlanRetriever(final AsyncAdPlanRetriever asyncAdPlanRetriever) {
        // When mIsSSAIEnabled is false the argument is silently dropped, and the getter keeps
        // returning the earlier value, null by default.
        if (mIsSSAIEnabled) {
            mAsyncAdPlanRetriever = asyncAdPlanRetriever;
        }
    }

    @Override
    public void setAdPlan(final AdPlan adPlan) {
        // Every ad accessor in this class throws, so callers must not reach them through this
        // context.
        throw new UnsupportedOperationException(); //Ads not supported for this State Machine.
    }

    @Override
    public AdPlan getAdPlan() {
        throw new UnsupportedOperationException(); //Ads not supported for this State Machine.
    }

    @Override
    public void setAdEnabledPlaybackManager(final AdEnabledPlaybackManager adEnabledPlaybackManager) {
        throw new UnsupportedOperationException(); //Ads not supported for this State Machine.
    }

    @Override
    public AdEnabledPlaybackManager getAdEnabledPlaybackManager() {
        throw new UnsupportedOperationException(); //Ads not supported for this State Machine.
    }


    @Override
    public void setPlaybackEngine(final VideoPlaybackEngine engine) {
        // launchPlayback in ActiveState calls this engine directly, so it must be set before that
        // state is entered.
        Preconditions.checkNotNull(engine, "engine");
        mPlaybackEngine = engine;
    }
    @Override
    public VideoPlaybackEngine getPlaybackEngine() {
        return mPlaybackEngine;
    }

    @Override
    public void setVideoSpec(final VideoSpecification videoSpecification) {
        Preconditions.checkNotNull(videoSpecification, "videoSpec");
        mVideoSpec = videoSpecification;
    }

    @Override
    public VideoSpecification getVideoSpec() {
        return mVideoSpec;
    }

    @Override
    public boolean isDashSession() {
        // True only when URLs are set, the list is non-empty and its first URL is DASH. For
        // example, null URLs give false without touching the list, and an empty list gives false
        // without calling isDashUrl.
        return mAudioVideoUrls != null && !mAudioVideoUrls.mContentUrls.isEmpty() && ContentUrl.isDashUrl(mAudioVideoUrls.mContentUrls.get(0));
    }
}
