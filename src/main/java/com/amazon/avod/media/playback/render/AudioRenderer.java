/*
 * Writes decoded 16-bit PCM from a codec's output buffers into a streaming AudioTrack, and exposes
 * the frames the track has played as a TimeSource. configure builds the track from the codec's
 * output format and first releases any earlier track. render then writes each buffer without
 * blocking and returns false while bytes remain, so the same buffer is offered again. Lifecycle,
 * volume and speed calls are forwarded to the track when one exists; volume and speed are also
 * kept, so that configure applies them to a new track.
 */
package com.amazon.avod.media.playback.render;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.PlaybackParams;

import com.amazon.avod.media.playback.avsync.MediaClock;
import com.amazon.avod.media.playback.avsync.TimeSource;
import com.amazon.avod.media.playback.pipeline.MediaPipelineContext;
import com.amazon.avod.media.playback.support.MediaCodecDeviceCapabilityDetector;
import com.amazon.avod.playback.PlaybackException;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Plays decoded PCM through an {@link AudioTrack}. The frames the track has played are the media
 * clock's time source, so video follows audio.
 */
public class AudioRenderer extends MediaRenderer {
    public final MediaCodecDeviceCapabilityDetector mCapabilityDetector;
    public AudioTrack mAudioTrack;
    /**
     * Zero until configure runs; while it is zero the time source reports 0, which also keeps it
     * from dividing by zero.
     */
    public int mSampleRate;
    /**
     * Kept so that a track built by a later configure starts at the last volume that was set.
     */
    public float mVolume = 1.0f;

    /**
     * Played time of the track: frames played at the track's sample rate.
     */
    public final TimeSource mTimeSource = new TimeSource() {
        @Override
        public long getCurrentRealTimeUs() {
            // Read once into a local, so the null check and the position read use the same track.
            final AudioTrack track = mAudioTrack;
            if (track == null || mSampleRate == 0) {
                return 0;
            }
            // The head position is an unsigned 32 bit frame count.
            final long frames = track.getPlaybackHeadPosition() & 0xFFFFFFFFL;
            // Frames are turned into microseconds at the sample rate; for example, 24,000 frames
            // at 48,000 Hz give 24,000 * 1,000,000 / 48,000 = 500,000 µs.
            return frames * TimeUnit.SECONDS.toMicros(1) / mSampleRate;
        }

        @Override
        public boolean hasStartedTicking() {
            // Ticking means at least one frame has been played.
            return mAudioTrack != null && mAudioTrack.getPlaybackHeadPosition() > 0;
        }
    };

    public AudioRenderer(@Nonnull final MediaPipelineContext pipelineContext,
                         @Nonnull final MediaCodecDeviceCapabilityDetector capabilityDetector) {
        super(pipelineContext);
        mCapabilityDetector = capabilityDetector;
    }

    @Override
    public void configure(@Nonnull final MediaFormat outputFormat, final int audioSessionId) throws PlaybackException {
        // Any earlier track is released first, so a format change replaces the old track instead
        // of keeping two.
        release();
        mSampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        final int channelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // Only one and six channels get their own masks; any other count is played with the stereo
        // mask.
        final int channelMask = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO
                : channelCount == 6 ? AudioFormat.CHANNEL_OUT_5POINT1 : AudioFormat.CHANNEL_OUT_STEREO;
        final AudioTrackFactory factory = AudioTrackFactory.INSTANCE;
        final int minBufferSize = AudioTrack.getMinBufferSize(mSampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        // channelCount * 2 is the bytes per frame of 16-bit PCM, for example 4 for stereo, so the
        // factory's minimum duration can be turned into bytes.
        final long minBytes = factory.durationUsToBytes(factory.mAudioTrackBufferMinSizeUs, mSampleRate, channelCount * 2);
        // The buffer is the larger of the two sizes; for example, a platform minimum of 8,000
        // bytes with a factor of 4 gives 32,000 bytes, unless the minimum duration needs more.
        final int bufferSize = (int) Math.max(minBytes, (long) minBufferSize * factory.mAudioTrackBufferMultiplicationFactor);
        try {
            // A positive session id attaches the track to that audio session; zero or a negative
            // id makes the platform generate a new one.
            mAudioTrack = new AudioTrack(
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build(),
                    new AudioFormat.Builder().setSampleRate(mSampleRate).setChannelMask(channelMask)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
                    bufferSize, AudioTrack.MODE_STREAM,
                    audioSessionId > 0 ? audioSessionId : android.media.AudioManager.AUDIO_SESSION_ID_GENERATE);
        } catch (final IllegalArgumentException e) {
            // A format or size the platform rejects makes the constructor throw, and this becomes
            // an initialization failure of the renderer.
            throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED, e);
        }
        // The constructor can return a track that is not usable, so its state is checked before
        // any use.
        if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_AUDIOTRACK_IS_DEAD,
                    "AudioTrack failed to initialize");
        }
        mAudioTrack.setVolume(mVolume);
        // A speed set before configure is applied to the new track; at 1.0 no params are needed.
        if (mPlaybackSpeed != 1.0f) {
            mAudioTrack.setPlaybackParams(new PlaybackParams().setSpeed(mPlaybackSpeed));
        }
    }

    @Override
    public boolean render(@Nonnull final MediaCodec codec, final int index, @Nonnull final MediaCodec.BufferInfo info,
            @Nonnull final MediaClock clock) throws PlaybackException {
        final ByteBuffer output = codec.getOutputBuffer(index);
        // An empty buffer, such as one that only marks the end of stream, is released at once
        // without writing.
        if (output != null && info.size > 0) {
            // A partly written buffer keeps its position, so the next offer writes the rest.
            if (output.position() < info.offset) {
                // A position below the offset means nothing has been written from this buffer yet,
                // so position and limit are set to its valid bytes.
                output.position(info.offset);
                output.limit(info.offset + info.size);
            }
            // A non-blocking write copies only what fits, returns that count and advances the
            // buffer's position by it.
            final int written = mAudioTrack.write(output, output.remaining(), AudioTrack.WRITE_NON_BLOCKING);
            // A negative count is an error code from the track, not a byte count.
            if (written < 0) {
                throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_AUDIOTRACK_IS_DEAD,
                        "AudioTrack write failed: " + written);
            }
            // A zero write means the track is full; the shared stall flag stays set until a write
            // makes progress.
            mPipelineContext.mAudioPipelineStalled = written == 0;
            if (output.hasRemaining()) {
                // The buffer stays with the codec, and the pipeline offers it again to write the
                // rest.
                return false;
            }
        }
        // Released without rendering, because the audio has already gone to the track and not to a
        // surface.
        codec.releaseOutputBuffer(index, false);
        return true;
    }

    @Override
    public TimeSource getTimeSource() {
        return mTimeSource;
    }

    @Override
    public void start() {
        if (mAudioTrack != null) {
            mAudioTrack.play();
        }
    }

    @Override
    public void pause() {
        if (mAudioTrack != null) {
            mAudioTrack.pause();
        }
    }

    @Override
    public void flush() {
        if (mAudioTrack != null) {
            mAudioTrack.flush();
        }
    }

    @Override
    public void release() {
        if (mAudioTrack != null) {
            mAudioTrack.release();
            // Nulled so that later calls do nothing and the time source reports 0 until configure
            // builds a new track.
            mAudioTrack = null;
        }
    }

    @Override
    public void setVolume(final float volume) {
        // Stored even without a track, so that configure applies it later.
        mVolume = volume;
        if (mAudioTrack != null) {
            mAudioTrack.setVolume(volume);
        }
    }

    @Override
    public void setPlaybackSpeed(final float speed) {
        // super keeps the speed, so configure applies it to the next track as well.
        super.setPlaybackSpeed(speed);
        if (mAudioTrack != null) {
            mAudioTrack.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }
}
