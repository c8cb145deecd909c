/*
 * Adapts a Sye player to the PlaybackExperienceController interface, answering playback queries
 * from three holders and the player itself. AudioTracksHolder supplies the current and available
 * audio languages, SyeTimelineHolder supplies live and current UTC positions, and
 * SyeDomainVendingMachine supplies domain timing and the domains used for CDN failover. The
 * live-window methods depend on getLiveEventInfo, which fixes the play start position the first
 * time it is called and keeps it. Subtitle support maps to switching the player's closed captions
 * on and off, and the current audio language is reported as the only subtitle language. Several
 * members return fixed answers or do nothing, such as absent quality levels, empty track metadata
 * and native zoom.
 */
package com.amazon.avod.playback.sye;

import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.FailoverMode;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.MediaCodecDeviceCapabilityDetector;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.playback.LiveEventInfo;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.subtitles.SubtitlesListener;
import com.amazon.avod.playback.sye.listeners.AudioTracksHolder;
import com.amazon.avod.playback.sye.listeners.SyeTimelineHolder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.SyeConfig;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.valvovik.sye.syeClient.ISyePlayer;
import com.valvovik.sye.syeClient.SyeSystem;
import com.valvovik.sye.syeClient.audio.ISyeAudioPreferences;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState;
import com.valvovik.sye.syeClient.video.ISyeVideoStreamInfo;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public class SyePlaybackExperienceController implements PlaybackExperienceController {
    public static final VideoRegion DEFAULT_VIDEO_REGION = new VideoRegion(0, 0, 0, 0);

    @Nonnull
    public final ISyePlayer mPlayer;

    @Nonnull
    public final SyeDomainVendingMachine mSyeDomainVendingMachine;

    @Nonnull
    public final AloysiusReporterHolder mAloysiusReporterHolder;

    @Nonnull
    public final AudioTracksHolder mAudioTracksHolder;

    @Nonnull
    public final SyeTimelineHolder mTimelineHolder;

    @Nonnull
    public final SyeConfig mSyeConfig;

    /**
     * UTC millis treated as the start of playback; it stays null until the first getLiveEventInfo
     * call sets it, and this class never clears it afterwards.
     */
    public Long mPlayStartPositionUTCMillis = null;

    /**
     * Null-checks each dependency, failing with a NullPointerException that names the argument;
     * only the player, vending machine, reporter holder, audio tracks holder, timeline holder and
     * config are kept in fields.
     */
    public SyePlaybackExperienceController(
            @Nonnull final ISyePlayer player,
            @Nonnull final SyeDomainVendingMachine syeDomainVendingMachine,
            @Nonnull final AloysiusReporterHolder aloysiusReporterHolder,
            @Nonnull final MediaCodecDeviceCapabilityDetector mediaCodecDeviceCapabilityDetector,
            @Nonnull final AudioTracksHolder audioTracksHolder,
            @Nonnull final SyeViewHolder viewHolder,
            @Nonnull final SyeTimelineHolder timelineHolder,
            @Nonnull final TimeShiftPolicy timeShiftPolicy,
            @Nonnull final SyeConfig syeConfig) {

        SyeVideoResolutionCap videoResolutionCap = new SyeVideoResolutionCap(syeConfig);
        checkNotNull(player, "player");
        mPlayer = player;
        checkNotNull(syeDomainVendingMachine, "syeDomainVendingMachine");
        mSyeDomainVendingMachine = syeDomainVendingMachine;
        checkNotNull(aloysiusReporterHolder, "aloysiusReporterHolder");
        mAloysiusReporterHolder = aloysiusReporterHolder;
        checkNotNull(audioTracksHolder, "audioTracksHolder");
        mAudioTracksHolder = audioTracksHolder;
        checkNotNull(viewHolder, "viewHolder");
        checkNotNull(timelineHolder, "timelineHolder");
        mTimelineHolder = timelineHolder;
        checkNotNull(timeShiftPolicy, "timeShiftPolicy");
        checkNotNull(syeConfig,  "syeConfig");
        mSyeConfig = syeConfig;
        checkNotNull(mediaCodecDeviceCapabilityDetector, "mediaCodecDeviceCapabilityDetector");
        checkNotNull(videoResolutionCap, "videoResolutionCap");
    }

    /**
     * Only the audio language preference is changed; audioFormat and logMessage are not read, and
     * a false playStateCheck only logs a warning before the change goes ahead.
     */
    @Override
    public void changeAudio(@Nonnull final String audioTrackId,
            @Nonnull final AudioFormat audioFormat,
            @Nonnull final String logMessage,
            final boolean playStateCheck) {
        // Rejects a null track id with IllegalArgumentException before any player call is made.
        checkArgument(audioTrackId != null,
                "audioTrackId" + " or audioFormat" + " must be non-null.");

        if (!playStateCheck) {
            DLog.warnf("Audio track change requested to Sye player for non-live stream");
        }

        // Compared with the holder's language, so a request for "en" while the holder already
        // reports "en" skips setLanguage.
        final boolean audioTrackChanged = audioTrackId != null && !audioTrackId.equals(
                mAudioTracksHolder.getCurrentAudioLanguage());

        // The preferences object is read from the player, edited, then handed back through
        // setAudioPreferences, the step that passes the edit to the player.
        final ISyeAudioPreferences audioPreferences = mPlayer.getAudioPreferences();
        if (audioTrackChanged) {
            DLog.logf("Changing audio track to %s", audioTrackId);
            audioPreferences.setLanguage(audioTrackId);
        }
        // Preferences are always applied, even when the track is unchanged
        mPlayer.setAudioPreferences(audioPreferences);
    }

    @Override
    public PlaybackMediaEventReporters getAloysiusReporter() {
        return mAloysiusReporterHolder.getMediaEventReporters();
    }

    @Nonnull
    @Override
    public Optional<String> getAudioTrackId() {
        return Optional.fromNullable(mAudioTracksHolder.getCurrentAudioLanguage());
    }

    @Nonnull
    @Override
    public ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList() {
        return ImmutableList.<AudioTrackMetadata>of();
    }

    @Override
    public Set<String> getAvailableAudioLanguages() {
        // Reads the key set under the holder's mutex, the same lock other users of the holder can
        // take; a null key set falls back to an empty set.
        synchronized (mAudioTracksHolder.mMutex) {
            return MoreObjects.firstNonNull(mAudioTracksHolder.mLanguageAudioTrackMap.keySet(),
                    Collections.<String>emptySet());
        }
    }

    @Override
    @Nonnull
    public Set<String> getAvailableSubtitleLanguageCodes() {
        // With no current audio language there is nothing to offer, so an empty set is returned
        // rather than a set holding null.
        final String currentAudioLanguage = mAudioTracksHolder.getCurrentAudioLanguage();
        if (currentAudioLanguage == null) {
            return Collections.emptySet();
        }
        return Sets.newHashSet(currentAudioLanguage);
    }

    @Override
    public Optional<String> getCurrentAudioLanguage() {
        return Optional.fromNullable(mAudioTracksHolder.getCurrentAudioLanguage());
    }

    @Override
    public Optional<LiveEventInfo> getLiveEventInfo() {
        // The event start is the domain's startUtcMillis when it is positive, else the current
        // position; for example, start 0 with position 1,000,000 gives an event start of
        // 1,000,000.
        final SyeDomainHolder holder = mSyeDomainVendingMachine.currentSyeDomain();
        final long currentPosUtcMillis = mTimelineHolder.getCurrentPosUtcMillis();
        final long eventStartTimeUTCMillis =
                holder.startUtcMillis > 0 ? holder.startUtcMillis : currentPosUtcMillis;

        // Set only once: a position of 0 means playback hasn't begun, so the wall clock is used;
        // later calls keep this value even as playback moves on.
        if (mPlayStartPositionUTCMillis == null) {
            if (currentPosUtcMillis == 0) {
                // If the player hasn't started playing yet, use the system clock as the
                // play start position
                mPlayStartPositionUTCMillis = System.currentTimeMillis();
            } else {
                // The stream is already playing; use the current position as the play start
                mPlayStartPositionUTCMillis = currentPosUtcMillis;
            }
        }

        // The result is always present, which getLiveTimeWindowStartMillis relies on when it calls
        // get() without a check.
        final LiveEventInfo retInfo =
                LiveEventInfo.newLiveEventInfo(mPlayStartPositionUTCMillis, holder.durationMillis,
                        eventStartTimeUTCMillis, holder.liveLookbackMetadata, true);
        return Optional.of(retInfo);
    }

    /**
     * For example, a live position of 0 before the timeline has a value yields 1.
     */
    @Override
    public long getLiveTimeWindowEndMillis() {
        // Clamped to at least 1 so the window end is never zero or negative
        return Math.max(mTimelineHolder.getLivePosUtcMillis(), 1);
    }

    @Override
    public long getLiveTimeWindowStartMillis() {
        // The window start is the live edge minus the lookback for that edge; a live position of
        // 10,000,000 with a 7,200,000 lookback gives 2,800,000. Calling getLiveEventInfo here can
        // also fix mPlayStartPositionUTCMillis as a side effect.
        final long livePosUtcMillis = mTimelineHolder.getLivePosUtcMillis();
        return livePosUtcMillis - getLiveEventInfo().get().getLookBackDurationMillis(livePosUtcMillis);
    }

    @Override
    public Optional<AudioQualityLevel> getPrimaryAudioQualityLevel() {
        return Optional.<AudioQualityLevel>absent();
    }

    @Override
    public Optional<List<QualityLevel>> getQualityLevelsForGivenAudioStream(
            @Nonnull final String audioTrackId) {
        return Optional.<List<QualityLevel>>absent();
    }

    @Nonnull
    @Override
    public VideoConfig getVideoConfig() {
        final ISyeVideoStreamInfo videoStreamInfo = mPlayer.getVideoStreamInfo();
        // A missing stream info or a height of 0 counts as not started, which also keeps the other
        // branch from dividing by a zero height.
        if (videoStreamInfo == null || videoStreamInfo.getHeight() == 0) {
            // When Sye player is not playing or it hasn't parsed the stream info yet,
            // there is no usable video info. Logging a non error warning for now.
            DLog.warnf("Calling getVideoConfig() before stream starts, returning default config.");
            // Arbitrarily use HFR dims with an h264 label
            final int targetHeight = mSyeConfig.getMaxHFRDisplayHeight();
            // Width and height are both the configured height, so the ratio is exactly 1.0; a
            // height of 1080 gives a 1080 by 1080 resolution.
            final double aspectRatio = (float) targetHeight / targetHeight;
            final VideoResolution videoResolution =
                    new VideoResolution(targetHeight, targetHeight, aspectRatio);
            return new VideoConfig("h264", videoResolution,
                    videoResolution, null, false, false, aspectRatio);
        } else {
            final int targetWidth = videoStreamInfo.getWidth();
            final int targetHeight = videoStreamInfo.getHeight();
            // Casting to float before dividing makes 1920 by 1080 give about 1.78 rather than the
            // integer 1.
            final double aspectRatio = (float) targetWidth / targetHeight;
            final VideoResolution originalVideoResolution =
                    new VideoResolution(targetWidth, targetHeight, aspectRatio);
            return new VideoConfig("h264", originalVideoResolution,
                    originalVideoResolution, null, false, false, aspectRatio);
        }
    }

    @Nonnull
    @Override
    public PlaybackZoomLevel getZoomLevel() {
        //No-op:
        return PlaybackZoomLevel.NATIVE;
    }
    @Override
    public boolean isStreamingSubtitlesSupported() {
         // True exactly when a current audio language is known, since that language is the only
         // subtitle code reported.
         final Set<String> subtitleLanguageCodes =
                this.getAvailableSubtitleLanguageCodes();
        return !subtitleLanguageCodes.isEmpty();
    }

    @Override
    public void manuallyTriggerFailover(@Nonnull final FailoverType ft,
            @Nonnull final FailoverMode mode) {
        // Only CDN failover is handled; any other type throws UnsupportedOperationException, and
        // the mode argument is not read.
        switch (ft) {
            case CDN:
                // Asks the vending machine for the next domain; a null result leaves the player on
                // its current system and only logs a warning.
                final SyeDomainHolder newDomain = mSyeDomainVendingMachine.nextSyeDomain();
                if (newDomain == null) {
                    DLog.warnf(
                            "Manually triggered failover but no SyeDomains are available...");
                } else {
                    // Builds a new system from the domain and its token and swaps it into the
                    // existing player instead of creating a new player.
                    final SyeSystem sye = new SyeSystem(newDomain.syeDomain,
                            newDomain.token);
                    mPlayer.updateSyeSystem(sye);
                    // Resume is sent only when the player reports Playing after the swap, so a
                    // player that was paused or stopped stays that way.
                    if (mPlayer.getPlayerState() == SyePlayerState.Playing) {
                        mPlayer.playResume();
                    }
                    DLog.logf("Switched to sye cdn %s", newDomain.syeDomain.getName());
                }
                break;
            default:
                throw new UnsupportedOperationException("Currently only cdn switching is supported");
        }
    }

    @Override
    public void onSubtitlesCallbackComplete() {
        //no-op
    }

    @Override
    public void registerSubtitleListener(final SubtitlesListener subtitlesListener) {
        //no-op
    }

    @Override
    public void deregisterSubtitleListener(final SubtitlesListener subtitlesListener) {
        //no-op
    }

    @Override
    public void scaleVolume(final float volumeMultiplier) {
        // The multiplier is passed to the player unchanged, with no range check here.
        mPlayer.setAudioVolume(volumeMultiplier);
    }

    @Override
    public void setFailoverZigZagSpeed(final int maximumFailoverZigZagSpeed) {
        // Always throws; the requested speed is never used.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setPlaybackSpeed(final float playbackSpeed) {
        // Only logs; playback speed is left as it is.
        DLog.warnf("setPlaybackSpeed unimplemented for SyePlaybackExperience");
    }

    @Override
    public void setRestrictPlaybackToBufferedContent(final boolean suppressBuffering) {
        // True stops the player outright rather than limiting playback to buffered data; false
        // sends playResume only when the state is neither Playing nor Loading.
        if (suppressBuffering) {
            mPlayer.stop();
        } else {
            // Resume if stream has been paused
            final SyePlayerState state = mPlayer.getPlayerState();
            if (state != SyePlayerState.Playing && state != SyePlayerState.Loading) {
                mPlayer.playResume();
            }
        }
    }

    @Override
    public void setVideoPlayerInBackground(final boolean isPlayerInBackground) {
        //no-op
    }

    @Override
    public void setZoomLevel(@Nonnull final PlaybackZoomLevel zoomLevel) {
        //no-op
    }

    @Override
    public void startSubtitleDownload(final String targetLang) {
        // The target language is ignored; subtitles are only the player's closed captions switched
        // on, and stopSubtitleDownload switches them off.
        mPlayer.setClosedCaptionsEnabled(true);
    }

    @Override
    public void stopSubtitleDownload() {
        mPlayer.setClosedCaptionsEnabled(false);
    }

}
