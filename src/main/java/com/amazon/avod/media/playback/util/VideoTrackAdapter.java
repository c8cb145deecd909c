package com.amazon.avod.media.playback.util;

import com.amazon.avod.media.ExternalFourCCMapper;
import com.amazon.avod.media.VideoStreamType;
import com.amazon.avod.playback.PlaybackException;
import com.google.common.base.Preconditions;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Adapter used by MediaCodec to operate on MP4 video track samples.
 */
public class VideoTrackAdapter implements TrackAdapter {
    /**
     * Annex B start code. It is as long as the four-byte length field it replaces, so a
     * well-formed AVC/HEVC sample keeps its size: units of 10 and 20 bytes give 4+10+4+20 = 38
     * bytes in and 38 out.
     */
    public static final byte[] NAL_UNIT_PREFIX = {0, 0, 0, 1};
    public final VideoStreamType mVideoStreamType;

    /**
     * Constructor for VideoTrackAdapter
     *
     * @param fourCC Video codec four CC
     */
    public VideoTrackAdapter(final String fourCC) {
        Preconditions.checkNotNull(fourCC, "fourCC");
        final VideoStreamType videoStreamType =
            ExternalFourCCMapper.INSTANCE.mapVideoCodecToStreamType(fourCC);
        // A null mapping throws NullPointerException here, so an adapter never holds a null stream
        // type.
        mVideoStreamType = Preconditions.checkNotNull(videoStreamType, "videoStreamType");
    }

    /**
     * Adapts a video track MP4 sample for MediaCodec's standard ByteBuffer interface, which copies
     * AV1 unchanged and replaces the length header with an Annex B start code on AVC/HEVC
     *
     * @param src Source buffer
     * @param destination Destination buffer (to be input buffer to MediaCodec)
     * @param fragmentBufferSize number of bytes of interest in src
     * @param trackAdaptionStatus Outputs track adapted status for caller to process.
     */
    @Override
    public void writeAdaptedSample(
            final ByteBuffer src,
            final ByteBuffer destination,
            final long fragmentBufferSize,
            final TrackAdaptionStatus trackAdaptionStatus) {

        Preconditions.checkNotNull(src, "src");
        Preconditions.checkNotNull(destination, "destination");

        // Checked before anything is written, so on this failure and the next one destination is
        // untouched and mBytesWritten is 0.
        if (src.remaining() > destination.capacity()) {
            final PlaybackException.PlaybackError playbackError =
                PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_DST_BUFFER_SIZE_TOO_SMALL;
            trackAdaptionStatus.mPlaybackError = playbackError;
            trackAdaptionStatus.mBytesWritten = 0;
            trackAdaptionStatus.mFragmentBufferSize = fragmentBufferSize;
            trackAdaptionStatus.mSrcBufferRemaining = src.remaining();
            trackAdaptionStatus.mDstBufferRemaining = destination.remaining();
            trackAdaptionStatus.mNALSampleSize = -1;
            return;
        }

        // src must hold at least the fragment's bytes between its position and limit.
        if (src.remaining() < fragmentBufferSize) {
            final PlaybackException.PlaybackError playbackError =
                PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_SRC_BUFFER_SIZE_TOO_SMALL;
            trackAdaptionStatus.mPlaybackError = playbackError;
            trackAdaptionStatus.mBytesWritten = 0;
            trackAdaptionStatus.mFragmentBufferSize = fragmentBufferSize;
            trackAdaptionStatus.mSrcBufferRemaining = src.remaining();
            trackAdaptionStatus.mDstBufferRemaining = destination.remaining();
            trackAdaptionStatus.mNALSampleSize = -1;
            return;
        }

        // Running output total. If a failure happens inside the loop, the units already copied
        // stay in destination and this value is reported as mBytesWritten.
        long bytesWritten = 0;

        // Do not truncate AV1 data
        if (mVideoStreamType == VideoStreamType.AV01) {
            // Copies everything from position to limit. bytesWritten below takes src.limit(),
            // which counts the copied bytes only when the sample starts at index 0 of src.
            destination.put(src);

            // copying from the buffer moves the position of the buffer
            // once copied we need to reset the limit so we can position the cursor on the next access
            bytesWritten = src.limit();
            ((Buffer) src).limit((int)fragmentBufferSize);
        } else {
            // Adapt AVC/HEVC to Annex B formatting
            while (src.remaining() > NAL_UNIT_PREFIX.length) {
                // read the length of the next NAL unit
                final int nalUnitSize = src.getInt();

                // a NALU size of 0 or less cannot be adapted
                if (nalUnitSize <= 0) {
                    final PlaybackException.PlaybackError playbackError =
                        PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_NAL_SIZE_EMPTY;
                    trackAdaptionStatus.mPlaybackError = playbackError;
                    trackAdaptionStatus.mBytesWritten = bytesWritten;
                    trackAdaptionStatus.mFragmentBufferSize = fragmentBufferSize;
                    trackAdaptionStatus.mSrcBufferRemaining = src.remaining();
                    trackAdaptionStatus.mDstBufferRemaining = destination.remaining();
                    trackAdaptionStatus.mNALSampleSize = nalUnitSize;
                    return;
                }

                // NAL unit plus the annex b start code
                final int copySize = nalUnitSize + NAL_UNIT_PREFIX.length;

                // Checked before any write, so a unit that would push output past the fragment is
                // rejected with none of it copied.
                final long bytesAfterCopy = bytesWritten + copySize;

                if (bytesAfterCopy > fragmentBufferSize) {
                    final PlaybackException.PlaybackError playbackError =
                        PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_SIZE_AFTER_COPY_GREATER_THAN_DST_BUFFER_SIZE;
                    trackAdaptionStatus.mPlaybackError = playbackError;
                    trackAdaptionStatus.mBytesWritten = bytesWritten;
                    trackAdaptionStatus.mFragmentBufferSize = fragmentBufferSize;
                    trackAdaptionStatus.mSrcBufferRemaining = src.remaining();
                    trackAdaptionStatus.mDstBufferRemaining = destination.remaining();
                    trackAdaptionStatus.mNALSampleSize = nalUnitSize;
                    return;
                }

                // getInt already consumed the length field, so remaining counts only payload
                // bytes.
                if (nalUnitSize > src.remaining()) {
                    final PlaybackException.PlaybackError playbackError =
                        PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_NAL_SIZE_GREATER_THAN_SAMPLE_SIZE;
                    trackAdaptionStatus.mPlaybackError = playbackError;
                    trackAdaptionStatus.mBytesWritten = bytesWritten;
                    trackAdaptionStatus.mFragmentBufferSize = fragmentBufferSize;
                    trackAdaptionStatus.mSrcBufferRemaining = src.remaining();
                    trackAdaptionStatus.mDstBufferRemaining = destination.remaining();
                    trackAdaptionStatus.mNALSampleSize = nalUnitSize;
                    return;
                }

                // copySize includes the start code, so destination needs four bytes more than the
                // payload.
                if (copySize > destination.remaining()) {
                    final PlaybackException.PlaybackError playbackError =
                        PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_NAL_SIZE_GREATER_THAN_DST_BUFFER_SIZE;
                    trackAdaptionStatus.mPlaybackError = playbackError;
                    trackAdaptionStatus.mBytesWritten = bytesWritten;
                    trackAdaptionStatus.mFragmentBufferSize = fragmentBufferSize;
                    trackAdaptionStatus.mSrcBufferRemaining = src.remaining();
                    trackAdaptionStatus.mDstBufferRemaining = destination.remaining();
                    trackAdaptionStatus.mNALSampleSize = nalUnitSize;
                    return;
                }

                destination.put(NAL_UNIT_PREFIX, 0, NAL_UNIT_PREFIX.length);

                // copying from the buffer moves the position of the buffer
                // once copied we need to reset the limit so we can position the cursor on the next access
                ((Buffer) src).limit(src.position() + nalUnitSize);
                // The narrowed limit makes this put copy exactly nalUnitSize bytes. The restore
                // below treats fragmentBufferSize as an absolute index, which is the fragment's
                // end only when the sample starts at index 0.
                destination.put(src);

                // restore the limit to the end of the fragment
                ((Buffer) src).limit((int)fragmentBufferSize);

                bytesWritten = bytesAfterCopy;
            }
        }

        // The loop stops once four or fewer bytes are left, so such trailing bytes are never
        // copied. Success requires the output to be exactly fragmentBufferSize bytes.
        if (bytesWritten != fragmentBufferSize) {
            final PlaybackException.PlaybackError playbackError =
                PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_BYTES_COPIED_NOT_EQUAL_TO_SRC_BUFFER_SIZE;
            trackAdaptionStatus.mPlaybackError = playbackError;
            trackAdaptionStatus.mBytesWritten = bytesWritten;
            trackAdaptionStatus.mFragmentBufferSize = fragmentBufferSize;
            trackAdaptionStatus.mSrcBufferRemaining = src.remaining();
            trackAdaptionStatus.mDstBufferRemaining = destination.remaining();
            trackAdaptionStatus.mNALSampleSize = -1;
            return;
        }

        // Reached only when fragmentBufferSize is also 0, as with an empty src.
        if (bytesWritten == 0) {
            final PlaybackException.PlaybackError playbackError =
                PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_SRC_BUFFER_SIZE_ZERO;
            trackAdaptionStatus.mPlaybackError = playbackError;
            trackAdaptionStatus.mBytesWritten = bytesWritten;
            trackAdaptionStatus.mFragmentBufferSize = fragmentBufferSize;
            trackAdaptionStatus.mSrcBufferRemaining = src.remaining();
            trackAdaptionStatus.mDstBufferRemaining = destination.remaining();
            trackAdaptionStatus.mNALSampleSize = -1;
            return;
        }

        // A null error marks success. As in the other statuses, -1 means no NAL size applies.
        trackAdaptionStatus.set(null, bytesWritten, fragmentBufferSize, src.remaining(), destination.remaining(),
                -1);
    }

    /**
     * Adapts a video track MP4 sample for MediaCodec's standard ByteBuffer interface, which copies
     * AV1 unchanged and replaces the length header with an Annex B start code on AVC/HEVC
     *
     * @param src Source buffer
     * @param destination Destination circular buffer
     * @param fragmentBufferSize number of bytes of interest in src
     * @return number of bytes written, or 0 if the sample could not be adapted
     */
    @Override
    public long writeAdaptedSample(
            final ByteBuffer src,
            final CircularByteBuffer destination,
            final long fragmentBufferSize) {
        Preconditions.checkNotNull(src, "src");
        Preconditions.checkNotNull(destination, "destination");

        // Same checks as the ByteBuffer overload, except that the first compares with the free
        // space of the ring, not its capacity. Every failure returns 0 with no status detail.
        if (src.remaining() > destination.remaining()) {
            return 0;
        }

        if (src.remaining() < fragmentBufferSize) {
            return 0;
        }

        // Units already put into destination stay there when a later unit makes this return 0.
        long bytesWritten = 0;

        // Do not truncate AV1 data
        if (mVideoStreamType == VideoStreamType.AV01) {
            destination.put(src, src.limit());

            // As above, src.limit() counts the copied bytes only when the sample starts at index 0
            // of src.
            bytesWritten = src.limit();
        } else {
            // Adapt AVC/HEVC to Annex B formatting
            while (src.remaining() > NAL_UNIT_PREFIX.length) {
                // read the length of the next NAL unit
                final int nalUnitSize = src.getInt();

                // a NALU size of 0 or less cannot be adapted
                if (nalUnitSize <= 0) {
                    return 0L;
                }

                // NAL unit plus the annex b start code
                final int copySize = nalUnitSize + NAL_UNIT_PREFIX.length;

                // Added before the checks, unlike the overload above. Because any failure returns
                // 0, a total that overshoots is never reported.
                bytesWritten += copySize;

                if (bytesWritten > fragmentBufferSize) {
                    return 0L;
                }

                if (nalUnitSize > src.remaining()) {
                    return 0L;
                }

                if (copySize > destination.remaining()) {
                    return 0L;
                }

                destination.put(NAL_UNIT_PREFIX, 0, NAL_UNIT_PREFIX.length);

                // copying from the buffer moves the position of the buffer
                destination.put(src, nalUnitSize);
            }
        }

        // Also rejects samples whose trailing four or fewer bytes were left uncopied by the loop.
        if (bytesWritten != fragmentBufferSize) {
            return 0L;
        }

        return bytesWritten;
    }
}
