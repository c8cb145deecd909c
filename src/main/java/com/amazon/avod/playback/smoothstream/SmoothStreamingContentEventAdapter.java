/*
 * Bridges content-layer events onto the playback event transport: once initialize registers this
 * object with a content EventDispatcher, its Guava @Subscribe handlers each turn one content event
 * into a playback event posted on mEventTransport. Metadata is built from two separate events: the
 * session-starting event supplies the session context and the FPS event supplies the frame rate,
 * and whichever arrives second triggers a single PlaybackMetadataAvailableEvent. initialize resets
 * that shared state, so the metadata event is posted at most once per initialization.
 * Manifest-retry handling lives in a second adapter that is registered only when the config allows
 * player restarts after manifest download failures.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentEventSessionStarting;
import com.amazon.avod.content.event.ContentFpsEvent;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.FatalContentEventError;
import com.amazon.avod.content.event.LiveStreamingRestartEvent;
import com.amazon.avod.content.smoothstream.EventMessage;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.content.urlvending.ClosePlayerEvent;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.PlaybackMetadataAvailableEvent;
import com.amazon.avod.playback.event.playback.FatalPlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.PlaybackCompletedEvent;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SmoothStreamingContentEventAdapter {
    /**
     * Set by the session-starting event and cleared by initialize; while null, no metadata event
     * can be sent.
     */
    @Nullable
    public ContentSessionContext mContext;
    /**
     * Boxed so that null can mean no FPS event has arrived since the last initialize.
     */
    public Double mContentFps;
    @Nullable
    public EventDispatcher mContentEventDispatcher;
    public final PlaybackEventTransport mEventTransport;
    /**
     * Guards trySendMetadataEvent so the metadata event goes out at most once per initialize.
     */
    public boolean mHasPostedMetadataEvent;
    public final SmoothStreamingPlaybackConfig mSmoothStreamingPlaybackConfig;
    public final ManifestRetryContentEventAdapter mManifestRetryContentEventAdapter;

    public SmoothStreamingContentEventAdapter(@Nonnull PlaybackEventTransport eventTransport, @Nonnull ContentManagementEventBus contentManagementEventBus) {
        SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig = SmoothStreamingPlaybackConfig.INSTANCE;
        Preconditions.checkNotNull(eventTransport, "eventTransport");
        this.mEventTransport = eventTransport;
        Preconditions.checkNotNull(smoothStreamingPlaybackConfig, "playbackConfig");
        this.mSmoothStreamingPlaybackConfig = smoothStreamingPlaybackConfig;
        // Built eagerly with the same transport, but it only receives events if initialize
        // registers it.
        this.mManifestRetryContentEventAdapter = new ManifestRetryContentEventAdapter(this.mEventTransport, contentManagementEventBus);
    }

    @Subscribe
    public void handleClosePlayerEvent(@Nonnull ClosePlayerEvent closePlayerEvent) {
        Preconditions.checkNotNull(closePlayerEvent, "closePlayerEvent");
        // A close request is reported as playback completion with a zero timestamp, not the
        // current position.
        this.mEventTransport.postEvent(new PlaybackCompletedEvent(TimeSpan.ZERO, true, null));
    }

    @Subscribe
    public void handleContentEventSessionStarting(@Nonnull ContentEventSessionStarting contentEvent) {
        this.mContext = contentEvent.mContext;
        // Either this handler or the FPS handler may run first; trySendMetadataEvent posts only
        // once both values are present.
        trySendMetadataEvent();
    }

    @Subscribe
    public void handleContentFpsEvent(@Nonnull ContentFpsEvent contentFpsEvent) {
        this.mContentFps = contentFpsEvent.getFramesPerSecond();
        trySendMetadataEvent();
    }

    @Subscribe
    public void handleFatalContentDownloadError(@Nonnull FatalContentEventError fatalContentEventError) {
        // The status code and consumption id are copied from the content error, so the fatal
        // playback error keeps the download failure's details; the timestamp is the current time.
        FatalPlaybackErrorEvent fatalPlaybackErrorEvent = new FatalPlaybackErrorEvent(TimeSpan.now(), fatalContentEventError.mContentException, null, fatalContentEventError.mContentException.getStatusCode(), fatalContentEventError.mConsumptionId);
        this.mEventTransport.postEvent(fatalPlaybackErrorEvent);
    }

    @Subscribe
    public void handleFragmentEventMessageEvent(@Nonnull EventMessage event) {
        Preconditions.checkNotNull(event, "event");
        // Fragment event messages are forwarded unchanged onto the playback transport.
        this.mEventTransport.postEvent(event);
    }

    @Subscribe
    public void handleLiveStreamRestartEvent(@Nonnull LiveStreamingRestartEvent event) {
        Preconditions.checkNotNull(event, "event");
        PlaybackRestartEvent playbackRestartEvent = null;
        // Type 1 becomes an origin-failover restart that carries the URL set, the audio and video
        // URLs and the failure cause, and type 3 becomes a key-rotation restart that carries only
        // the restart time; any other type throws, so type 2 gives "Invalid event type: 2" and
        // nothing is posted.
        switch (event.getType()) {
            case 1:
                playbackRestartEvent = new PlaybackRestartEvent(PlaybackRestartEvent.LIVE_RESTART_ON_ORIGIN_FAILOVER, -1L, event.getRestartTimeMillis(), null, event.mContentUrlSetId, event.mAudioVideoUrls, event.mOverridePreviousRestart, event.mContentSessionUUID, event.mfailureCause);
                break;
            case 3:
                long restartTimeMillis = event.getRestartTimeMillis();
                // A negative key-rotation restart time throws IllegalArgumentException before any
                // event is built.
                Preconditions.checkArgument(restartTimeMillis >= 0, "restartTimeMillis must be non-negative.");
                playbackRestartEvent = new PlaybackRestartEvent(PlaybackRestartEvent.LIVE_KEY_ROTATION, -1L, restartTimeMillis, null, null, null, false, null, null);
                break;
            default:
                throw new IllegalArgumentException(String.format(Locale.US, "Invalid event type: %d", Integer.valueOf(event.getType())));
        }
        this.mEventTransport.postEvent(playbackRestartEvent);
    }

    /**
     * Must run before any content events are expected, because the handlers only receive them once
     * this object is registered with the dispatcher.
     */
    public void initialize(@Nonnull EventDispatcher contentEventDispatcher) {
        this.mContentEventDispatcher = contentEventDispatcher;
        this.mContentEventDispatcher.registerEventBusHandler(this);
        if (this.mSmoothStreamingPlaybackConfig.isPlayerRestartForManifestDownloadFailureAllowed()) {
            this.mContentEventDispatcher.registerEventBusHandler(this.mManifestRetryContentEventAdapter);
        }
        // The reset comes after registration, so a reused adapter sends metadata again for the
        // next session.
        this.mContext = null;
        this.mContentFps = null;
        this.mHasPostedMetadataEvent = false;
    }

    public final void trySendMetadataEvent() {
        com.amazon.avod.content.smoothstream.manifest.QualityLevel[] sortedQualityLevels;
        VideoQualityLevel[] videoQualityLevels;
        // Returns early until both the context and the FPS are known, and after the first
        // successful post.
        if (this.mHasPostedMetadataEvent || this.mContext == null || this.mContentFps == null) {
            return;
        }
        com.amazon.avod.content.smoothstream.manifest.StreamIndex videoStream = this.mContext.mManifest.getVideoStream();
        // The levels are sorted relative to the video stream's current consumption head, taken
        // from the session state.
        sortedQualityLevels = videoStream.getSortedQualityLevels(this.mContext.mState.getConsumptionHead(this.mContext.mManifest.getVideoStream().getIndex()));
        videoQualityLevels = new VideoQualityLevel[sortedQualityLevels.length];
        for (int i = 0; i < sortedQualityLevels.length; i++) {
            // Every level of the video stream is cast to VideoQualityLevel; a level of any other
            // type throws ClassCastException.
            videoQualityLevels[i] = (VideoQualityLevel) sortedQualityLevels[i];
        }
        this.mEventTransport.postEvent(new PlaybackMetadataAvailableEvent(this.mContext.mResolutions, this.mContentFps, videoQualityLevels));
        // Set only after posting, so a later FPS or session event does not post a second metadata
        // event.
        this.mHasPostedMetadataEvent = true;
    }
}
