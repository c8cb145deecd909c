package com.amazon.avod.playback.player;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionState;
import com.amazon.avod.content.exceptions.StreamSeekOverException;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.AVSyncDebugReporter;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackException.PlaybackError;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.player.states.PlaybackState;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleReadResult;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The class that tries to feed samples to Renderer
 */
public class RendererSampleReceiver {

    /**
     * Each sample is read into this one holder, submitted, and then has its data cleared, so only
     * one sample is in flight at a time.
     */
    public final VideoRenderer mRenderer;
    public final AVSyncDebugReporter mAVSyncDebugReporter;
    public final boolean mShouldReportAVSyncInfo;
    public final boolean mShouldRestartOnCorruptFragment;
    public final SampleHolder mSampleHolder = new SampleHolder();
    /**
     * Media time carried by the dead-audio-track error, held for the later seek. It stays ZERO
     * until the first recreation and is overwritten on each later one.
     */
    public @Nonnull TimeSpan mAudioTrackRecreationTime = TimeSpan.ZERO;
    public @Nonnull TimeSpan mVideoSurfaceRecreationTime = TimeSpan.ZERO;

    /**
     * Neither field is set by the constructor. submitSample dereferences mSessionProtocol on every
     * read that gets past the buffer check, and mSessionState on the corrupt-fragment path, so
     * both must be assigned before use.
     */
    public PlaybackSessionProtocol mSessionProtocol;
    public ContentSessionState mSessionState;

    /**
     * The result of the forwarding a sample to renderer
     */
    public enum ForwardSampleReturnCode
    {
        /** Successfully send a sample to Renderer */
        SUCCESS,
        /** Not enough samples to forward to Renderer
         * (e.g.: more samples should've been available but weren't) */
        CONTENT_BUFFERING,

        /** Not enough content to forward to Renderer
         * (e.g.: end of stream reached) */
        NO_SAMPLES_AVAILABLE,

        /** Renderer has no space for more samples */
        RENDERER_BUFFER_FULL,

        /** A stream has been seeked over */
        STREAM_SEEK_OVER_EXCEPTION,

        /**
         * Android AudioTrack object is dead and needs to be recreated.
         */
        AUDIO_TRACK_IS_DEAD_ERROR,

        /**
         * Renderer has recreated the video resources needed to prepare a new video sample,
         * and needs to be repositioned.
         */
        VIDEO_SURFACE_RECREATED
    }

    /**
     * Class constructor
     *
     * @param renderer The Renderer to which samples will be fed.
     * @param playbackConfig A collection of important playback configuration parameters
     *                       that is used to extract some configurable knobs.
     * @param avSyncDebugReporter {@link AVSyncDebugReporter} that logs/ prints samples
     *                            calculation
     */
    public RendererSampleReceiver(
            @Nonnull final VideoRenderer renderer,
            @Nonnull final PlaybackConfig playbackConfig,
            @Nonnull AVSyncDebugReporter avSyncDebugReporter)
    {
        Preconditions.checkNotNull(renderer, "renderer");
        mRenderer = renderer;

        mAVSyncDebugReporter = Objects.requireNonNull(avSyncDebugReporter);
        mShouldReportAVSyncInfo = playbackConfig.mIsAVSyncStatsReportingEnabled.getValue();

        mShouldRestartOnCorruptFragment = playbackConfig.mShouldRestartOnCorruptFragment.getValue();
    }

    /**
     * Tries to feed Audio and/or Video sample to AV Renderer.
     *
     * @param state The current state of decoding.
     * @param videoSeekOverException A StreamSeekOverException for Video
     *
     * @param audioSeekOverException A StreamSeekOverException for Audio
     * @throws MediaException Thrown if the renderer or the content session reports an unrecoverable error.
     */
    public ForwardSampleReturnCode submitSample(
            final PlaybackState state,
            @Nullable final StreamSeekOverException videoSeekOverException,
            @Nullable final StreamSeekOverException audioSeekOverException) throws MediaException
    {
        Preconditions.checkNotNull(state, "state");

        // A pending seek-over overrides the renderer's choice of sample type. Video wins when both
        // seek-overs are present.
        final SampleType requiredSampleType;
        if (videoSeekOverException != null)
        {
            requiredSampleType = SampleType.VIDEO_SAMPLE;
        }
        else if (audioSeekOverException != null)
        {
            requiredSampleType = SampleType.AUDIO_SAMPLE;
        }
        else
        {
            requiredSampleType = mRenderer.getRequiredNextSampleType();
        }
        // A null required type counts as a full buffer. That way getNextSample is never called
        // with a null type from here.
        boolean isBufferFull = (requiredSampleType == null)
                || !mRenderer.hasSpaceForMoreSamples(requiredSampleType);

        try
        {
            // Renderer errors are checked before the buffer-full return, so a dead audio track or
            // a recreated surface is still reported when nothing can be submitted.
            mRenderer.checkRendererError(isBufferFull);
        }
        catch (final MediaException mediaException)
        {
            // Only a PlaybackException carries getMediaTimeUs. The same error code on another
            // MediaException type falls through and is rethrown.
            if (mediaException.getErrorCode() == PlaybackError.RENDERER_AUDIOTRACK_IS_DEAD
                    && mediaException instanceof PlaybackException)
            {
                DLog.warnf("%s detected.", PlaybackError.RENDERER_AUDIOTRACK_IS_DEAD.name());
                // Pause the audio track and store the media time for seek later.
                mRenderer.pause();
                mRenderer.recreateAudioTrack();
                PlaybackException playbackException = (PlaybackException)mediaException;
                // The exception reports microseconds. For example, 12_500_000 becomes a 12.5 s
                // TimeSpan.
                mAudioTrackRecreationTime = TimeSpan.fromMicroseconds(playbackException.getMediaTimeUs());
                return ForwardSampleReturnCode.AUDIO_TRACK_IS_DEAD_ERROR;
            }
            else if (mediaException.getErrorCode() == PlaybackError.RENDERER_VIDEO_SURFACE_RECREATED
                    && mediaException instanceof PlaybackException)
            {
                DLog.warnf("%s detected.", PlaybackError.RENDERER_VIDEO_SURFACE_RECREATED.name());
                // Pause the video track and store the media time for seek later.
                mRenderer.pause();
                mRenderer.recreateVideoTrack();
                final PlaybackException playbackException = (PlaybackException)mediaException;
                mVideoSurfaceRecreationTime = TimeSpan.fromMicroseconds(playbackException.getMediaTimeUs());
                return ForwardSampleReturnCode.VIDEO_SURFACE_RECREATED;
            }
            else
            {
                throw mediaException;
            }
        }

        if (isBufferFull)
        {
            return ForwardSampleReturnCode.RENDERER_BUFFER_FULL;
        }

        // This value is returned for every content error swallowed below, so the caller treats the
        // failure as buffering and tries again.
        ForwardSampleReturnCode forwardSampleReturnCode = ForwardSampleReturnCode.CONTENT_BUFFERING;
        SampleReadResult samplesRead;
        try
        {
            samplesRead = mSessionProtocol.getNextSample(requiredSampleType, mSampleHolder);
        } catch (final StreamSeekOverException sseException) {
            // Caught first so that a seek-over reaches the caller instead of being turned into
            // CONTENT_BUFFERING by the handler below.
            throw sseException;
        } catch (final MediaException e) {
            DLog.exceptionf(e, "content exception: ");
            if (e instanceof ContentException) {
                final ContentException ce = (ContentException) e;
                // Error codes are matched by ordinal: 24 and 27 are corrupt fragment errors, 34 is a PeriodView crash
                switch (ce.getErrorCode().ordinal()) {
                    case 24:
                    case 27:
                        // A corrupt fragment becomes a fatal PlaybackException only for a live
                        // stream with the restart option on. Otherwise it is reported as
                        // CONTENT_BUFFERING.
                        if (mShouldRestartOnCorruptFragment && mSessionState.mVideoSpecification.isLiveStream()) {
                            // Convert content exception to playback exception
                            DLog.exceptionf(e, "Convert content exception to playback exception: ");
                            throw new PlaybackException(PlaybackException.PlaybackError.CORRUPT_FRAGMENT_ERROR, e.getMessage());
                        }
                        break;
                    case 34:
                        DLog.exceptionf(e, "Re-throwing PeriodView crash: ");
                        throw e;
                    default:
                        break;
                }
            }
            // Stream could be empty and needs to wait for samples in the buffer
            return forwardSampleReturnCode;
        }

        // WAITING_FOR_IO keeps CONTENT_BUFFERING. Any other result means a sample was read into
        // mSampleHolder.
        if (samplesRead == SampleReadResult.NO_MORE_DATA)
        {
            forwardSampleReturnCode = ForwardSampleReturnCode.NO_SAMPLES_AVAILABLE;
        }
        else if (samplesRead != SampleReadResult.WAITING_FOR_IO)
        {
            try {
                // The null checks make each stream type's first PTS get recorded, and
                // reportPTSDelta get called, only once per reporter.
                if( (mShouldReportAVSyncInfo)&&(requiredSampleType == SampleType.AUDIO_SAMPLE) ) {
                    // Record the first audio sample PTS only once
                    if (mAVSyncDebugReporter.mFirstAudioSamplePtsInNs == null) {
                        mAVSyncDebugReporter.mFirstAudioSamplePtsInNs = mSampleHolder.mPresentationTime;
                        mAVSyncDebugReporter.reportPTSDelta();
                    }
                }
                else if( mShouldReportAVSyncInfo && (requiredSampleType == SampleType.VIDEO_SAMPLE) ) {
                    // Record the first video sample PTS only once
                    if (mAVSyncDebugReporter.mFirstVideoSamplePtsInNs == null) {
                        mAVSyncDebugReporter.mFirstVideoSamplePtsInNs = mSampleHolder.mPresentationTime;
                        mAVSyncDebugReporter.reportPTSDelta();
                    }
                }

                // If this throws, the fragment release and holder cleanup below are skipped.
                mRenderer.submitSample(mSampleHolder);
                final QATriggerPlaybackFatal qaTrigger = QATriggerPlaybackFatal.SingletonHolder.INSTANCE;
            }
            catch(final PlaybackException playbackException)
            {
                // The original error code is kept when it is a PlaybackError and replaced with
                // INTERNAL_FATAL_ERROR otherwise. The fragment URL is added to the message, and
                // the media time is preserved.
                final PlaybackError playbackError = CastUtils.castTo(playbackException.getErrorCode(), PlaybackError.class);
                throw new PlaybackException(
                        playbackError == null ? PlaybackError.INTERNAL_FATAL_ERROR : playbackError,
                        String.format(Locale.US, "%s: FragmentUrl: %s", playbackException.getMessage(), mSampleHolder.mFragmentUrl),
                        playbackException,
                        playbackException.getMediaTimeUs());
            }
            // The fragment is released only after its last sample has been submitted successfully.
            if (mSampleHolder.mIsLastinFragment)
            {
                // Mark the fragment as consumed.
                mSessionProtocol.releaseFragment(mSampleHolder.mType, mSampleHolder);
            }
            // clean up sample holder
            mSampleHolder.mData = null;
            mSampleHolder.mSize = 0;
            // SUCCESS is reached only after submission, and after release when the sample was the
            // fragment's last.
            forwardSampleReturnCode = ForwardSampleReturnCode.SUCCESS;
        }
        return forwardSampleReturnCode;
    }
}
