/*
 * Turns bitrate changes from playback into quality events for the client. handleBitrateChange
 * receives each BitrateChangeEvent through a Guava EventBus subscription. It looks up the quality
 * level for the new bitrate on the selected video or audio stream in mContext and posts a
 * VideoQualityChangeEvent or an AudioQualityChangeEvent on mEventTransport. mContext is not set by
 * the constructor, so it must be assigned before the first event arrives.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.events.AloysiusReportingExtensions.REXType;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.playback.event.AudioQualityChangeEvent;
import com.amazon.avod.playback.event.VideoQualityChangeEvent;
import com.amazon.avod.playback.event.playback.BitrateChangeEvent;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import java.util.Arrays;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 *  This class listens for {@link com.amazon.avod.playback.event.playback.BitrateChangeEvent}
 *  and in turn posts {@link VideoQualityChangeEvent} or {@link AudioQualityChangeEvent} to the
 *  client.
 *
 */
public class SmoothStreamingBitrateChangeAdapter {

    public final PlaybackEventTransport mEventTransport;

    public final VideoPresentationEventReporter mPlaybackEventReporter;

    /**
     * Content session context the stream selections and resolutions are read from.
     */
    public ContentSessionContext mContext;

    public final SmoothStreamingPlaybackConfig mConfig;

    public final AloysiusReportingExtensions mREX;

    public SmoothStreamingBitrateChangeAdapter(@Nonnull final PlaybackEventTransport eventTransport,
                                        @Nonnull final VideoPresentationEventReporter playbackEventReporter,
                                        @Nonnull final SmoothStreamingPlaybackConfig config,
                                        @Nonnull final AloysiusReportingExtensions rex) {

        // Only eventTransport is stored without a check; the other three arguments throw
        // NullPointerException when null.
        mEventTransport = eventTransport;
        mPlaybackEventReporter = Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
        mConfig = Preconditions.checkNotNull(config, "config");
        mREX = Preconditions.checkNotNull(rex, "rex");
    }

    /**
     * Runs when an EventBus this object is registered on posts a BitrateChangeEvent; sample types
     * other than video and audio are ignored.
     */
    @Subscribe
    public void handleBitrateChange(final BitrateChangeEvent e) {
        final SampleType sampleType = e.mSampleType;
        if (sampleType == SampleType.VIDEO_SAMPLE) {
            final StreamIndex videoStream = mContext.mStreamSelections.mVideoStream;
            // The level comes from the selected video stream, at that stream's consumption head,
            // for the new bitrate, and is cast to VideoQualityLevel; its maximum width and height
            // become the current resolution.
            final VideoQualityLevel resolution = (VideoQualityLevel)videoStream
                    .getQualityLevelLessThanEqual(mContext.mState.getConsumptionHead(videoStream.getIndex()), e.getNewBitrate());
            final VideoResolution current = new VideoResolution(resolution.getMaxWidth(),
                                                                resolution.getMaxHeight(),
                                                                -1.0);
            // Downloads offer only the current resolution, so contains below is true for them and
            // the invalid-resolution report never fires.
            final VideoResolution[] available = mContext.mSessionType.mIsDownload
                    ? new VideoResolution[]{ current }
                    : mContext.mResolutions;

            // Membership is decided by VideoResolution.equals; reporting also needs the config
            // flag to be on.
            if (!Arrays.asList(available).contains(current) && mConfig.mReportInvalidResolutionSwitch.getValue() ) {
                final StringBuilder resolutionSb = new StringBuilder();

                // Locale.US keeps the message text the same whatever the device locale is.
                resolutionSb.append(String.format(Locale.US, "Current:%s Available:", current));
                // The REX reports run whether or not a playback reporter exists; only the metric
                // below depends on one.
                mREX.report(REXType.InvalidCurrentResolution, current.toString());
                for (final VideoResolution videoResolution : available) {
                    resolutionSb.append(String.format(Locale.US, "%s ", videoResolution));
                    mREX.report(REXType.InvalidCurrentResolutionOptions, videoResolution.toString());
                }

                final String resolutionMsg = resolutionSb.toString();
                if (mPlaybackEventReporter.getPlaybackReporter() != null) {
                    // A single Information metric carries the current resolution followed by every
                    // available one, each followed by a space.
                    mPlaybackEventReporter.getPlaybackReporter().reportMetric(
                            QOSEventName.Information.toString(),
                            "InvalidCurrentResolution",
                            null,
                            resolutionMsg,
                            null);
                }
            }
            // Posted even when the resolution was reported as invalid.
            final VideoQualityChangeEvent qualityEvent = new VideoQualityChangeEvent(e.mEventTimeStamp,
                                                                                     resolution.getBitrate(),
                                                                                     current,
                                                                                     available);
            mEventTransport.postEvent(qualityEvent);
        } else if (sampleType == SampleType.AUDIO_SAMPLE) {
            // Only the primary audio stream is consulted; the quality level found is cast to
            // AudioQualityLevel, and its bitrate and audio format fill the event.
            final StreamIndex audioStream = mContext.mStreamSelections.mPrimaryAudioStreamAndQualityPair.mStreamIndex;
            final AudioQualityLevel pair = (AudioQualityLevel) audioStream
                    .getQualityLevelLessThanEqual(mContext.mState.getConsumptionHead(audioStream.getIndex()),
                                                  e.getNewBitrate());
            final AudioQualityChangeEvent qualityEvent = new AudioQualityChangeEvent(e.mEventTimeStamp,
                                                                                     pair.getBitrate(),
                                                                                     pair.getAudioFormat());
            mEventTransport.postEvent(qualityEvent);
        }
    }

    public PlaybackEventTransport getEventTransport() {
        return mEventTransport;
    }
}
