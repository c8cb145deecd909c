/*
 * Holds a fixed set of ad playback collaborators as public final fields, all assigned once in the
 * constructor. It also builds its own AloysiusErrorEventReporter from the given media event queue.
 * Only the video presentation factory, the QOS service and the player cache are checked for null
 * here. The executor, URI proxy, ads config and media file chooser are stored as given.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusErrorEventReporter;
import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

public class AdManagerBasedFactory {

    public final VideoPresentationFactory mVideoPresentationFactory;
    public final ExecutorService mExecutor;
    public final AdUriProxy mUriProxy;
    public final AdsConfig mAdsConfig;
    public final AdClipMediaFileChooser mMediaFileChooser;
    public final QOSCommunicationService mQOSCommunicationService;
    public final AloysiusErrorEventReporter mAloysiusErrorEventReporter;

    @Nonnull
    public final AndroidVideoPlayerV2Cache mAndroidVideoPlayerV2Cache;

    public AdManagerBasedFactory(@Nonnull final VideoPresentationFactory videoPresentationFactory,
                                 @Nonnull final ExecutorService executor,
                                 @Nonnull final AdUriProxy uriProxy,
                                 @Nonnull final AdsConfig adsConfig,
                                 @Nonnull final AdClipMediaFileChooser adClipMediaFileChooser,
                                 @Nonnull QOSCommunicationService qosCommunicationService,
                                 @Nonnull final AndroidVideoPlayerV2Cache exoPlayerCache,
                                 @Nonnull MediaEventQueue mediaEventQueue) {
        // requireNonNull throws a NullPointerException with no message, unlike the Preconditions
        // checks below, which name the argument.
        mVideoPresentationFactory = Objects.requireNonNull(videoPresentationFactory);
        mExecutor = executor;
        mUriProxy = uriProxy;
        mAdsConfig = adsConfig;
        mMediaFileChooser = adClipMediaFileChooser;
        mQOSCommunicationService = Preconditions.checkNotNull(qosCommunicationService, "QOSCommunicationService");
        // The exoPlayerCache parameter feeds mAndroidVideoPlayerV2Cache, and its failure message
        // uses the parameter name.
        mAndroidVideoPlayerV2Cache = Preconditions.checkNotNull(exoPlayerCache, "exoPlayerCache");
        // The reporter receives only the media event queue, with its other four arguments passed
        // as null. The queue itself is not kept as a field.
        this.mAloysiusErrorEventReporter = new AloysiusErrorEventReporter(mediaEventQueue,
                null,
                null,
                null,
                null);
    }
}
