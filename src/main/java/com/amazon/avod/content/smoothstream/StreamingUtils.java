package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.content.smoothstream.manifest.RefreshableManifest;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.playback.drm.DrmScheme;
import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** Static utility methods that may be used while processing Smooth Stream content. */
public class StreamingUtils {

    /**
     * Parses a generic PSSH box (size, signature, version/flags, system id, optional KID list, datasize, PSSHData)
     * and extracts PSSHData.
     *    4   4   4     16    4          16*num_kids   4     X   ( for version != 0 )
     *    4   4   4     16    4     X                            ( for version 0 )
     * <size> pssh <ver><flags><sysid><num_kids><kid1>..<kidn> <datasize><PSSHData> ( for version != 0 )
     * <size> pssh <ver><flags><sysid><datasize><PSSHData> ( for version 0 )
     * @param psshBox generic PSSH signature with PSSHData
     * @return PSSHData
     */
    public static byte[] getPssh(final byte[] psshBox) {
        final int psshOffset;
        final int versionOffset = 8;
        final int numKidsOffset = 28;
        // Offset 28 = 8 (size, type) + 4 (version, flags) + 16 (system id). For version 0 the
        // datasize field is here; otherwise it is num_kids.
        final int dataSizeOffset = versionOffset + 4 + 16;
        final int payloadOffset = 32;
        // Only the top byte of the version/flags word is read. Any non-zero version is treated as
        // having a KID list.
        final byte version = psshBox[versionOffset];

        // Version 0 has no KID list: datasize sits at 28 and the data starts at 32.
        if (version == 0) {
            psshOffset = payloadOffset;
        } else {
            //Version is non-zero.  Need to account for KID list.
            final ByteBuffer buffer = ByteBuffer.wrap(psshBox);
            // ByteBuffer reads big-endian, matching the box layout. An absolute get leaves the
            // position unchanged.
            final int kidCount = buffer.getInt(numKidsOffset);
            // The data starts after num_kids, the KIDs and datasize: 28 + 4 + 16 * kidCount + 4.
            // For example, one KID gives 52.
            final int dataSize = dataSizeOffset + 4 + (16 * kidCount) + 4;
            psshOffset = dataSize;
        }

        // Everything from the data start to the end of the array is returned. The datasize field
        // itself is never read.
        return Arrays.copyOfRange(psshBox, psshOffset, psshBox.length);
    }

    /**
     * Returns a protection header whose data is the PSSHData of the manifest's protection header.
     * The manifest's header is returned unchanged if its data is not a PSSH box or cannot be parsed.
     * @return Base64 encoded PSSH Data payload from the Manifest
     */
    public static ProtectionHeader getPsshPayloadFromManifest(final RefreshableManifest manifest) {
        final ProtectionHeader header = manifest.getProtectionHeader();
        try {
            // Invalid Base64 raises IllegalArgumentException, and a null header or data string
            // raises NullPointerException. Both are caught below.
            final byte[] base64PlayReadyHeader = BaseEncoding.base64().decode(header.getBase64EncodedData());

            // Anything that is not a well-formed PSSH box is passed through untouched.
            if (isAmazonProprietary(base64PlayReadyHeader)) {
                return header;
            }
            final byte[] pssh = getPssh(base64PlayReadyHeader);
            final String psshStringEncoded = BaseEncoding.base64().encode(pssh);

            // The replacement keeps the original DRM scheme and swaps only the data for the
            // re-encoded PSSHData.
            return new ProtectionHeader() {
                @Override
                public String getBase64EncodedData() {
                    return psshStringEncoded;
                }

                @Override
                public DrmScheme getDrmScheme() {
                    return header.getDrmScheme();
                }
            };
        } catch (IllegalArgumentException | NullPointerException | ArrayIndexOutOfBoundsException ex) {
            // On any of these failures the caller still gets the manifest's own header.
            return header;
        }
    }

    /**
     * Returns true when the bytes are not a PSSH box. That is the case with fewer than 8 bytes, no
     * 'pssh' type at bytes 4-7, or a big-endian size at 0 that differs from the array length.
     */
    public static boolean isAmazonProprietary(final byte[] base64PlayReadyHeader) {
        final ByteBuffer b = ByteBuffer.wrap(base64PlayReadyHeader);
        final int size = base64PlayReadyHeader.length;
        // The length test runs first so the reads of bytes 4-7 stay in bounds.
        if (size < 8 || base64PlayReadyHeader[4] != 'p' || base64PlayReadyHeader[5] != 's' ||
                base64PlayReadyHeader[6] != 's' || base64PlayReadyHeader[7] != 'h') {
            return true;
        } else if (size != b.getInt(0)) {
            return true;
        }
        return false;
    }

    /**
     * Attempts to use the starting timestamp for the requested time, which could be something like 10.24, to find
     * the next video fragment that should be downloaded. This method adjusts 10.24 into something like 10.000984 so
     * that this value can be passed to the Fragment URI builder, and it will build the correct fragment URI. However,
     * the original startingTime must be passed to the media framework. The media framework does not understand
     * 10.000984. It only understands 10.24
     *
     * @return the start time of the chosen video chunk, in nanoseconds
     */
    public static long resolveTimeToVideoStreamBoundary(final long startingTimeInNanos,
                                                        final StreamIndex videoStreamIndex,
                                                        final StreamIndex audioStreamIndex) throws ContentException {

        Preconditions.checkNotNull(videoStreamIndex, "videoStreamIndex");
        Preconditions.checkNotNull(audioStreamIndex, "audioStreamIndex");

        try {
            int videoChunkIndex = videoStreamIndex.getChunkIndexFromNanos(startingTimeInNanos);
            long streamStartTimeInNanos = videoStreamIndex.getChunkTimeInNanos(videoChunkIndex);
            // Without this config flag, the start of the video chunk containing the requested time
            // is returned as is.
            if (SmoothStreamingPlaybackConfig.INSTANCE.mCorrectAudioStreamBoundaries.getValue().booleanValue()) {
                // Correcting the video stream boundary for an audio start boundary that has yet to occur in the audio
                // stream. Don't start until the audio is (almost) simultaneous with the video. For example, if you
                // start at time 0, and audio Stream starts at 1 second, audio can't fill from 0 to 1 second. Video
                // starts at 0 seconds.
                while (streamStartTimeInNanos < audioStreamIndex.getStreamStartTimestampNanos()) {
                    videoChunkIndex++;
                    streamStartTimeInNanos = videoStreamIndex.getChunkTimeInNanos(videoChunkIndex);
                }

                // Advance until the audio chunk covering the chosen time does not start before the video stream.
                while (audioStreamIndex.getChunkTimeInNanos(audioStreamIndex.getChunkIndexFromNanos(streamStartTimeInNanos))
                        < videoStreamIndex.getStreamStartTimestampNanos()) {
                    videoChunkIndex++;
                    streamStartTimeInNanos = videoStreamIndex.getChunkTimeInNanos(videoChunkIndex);
                }

                // If the audio stream ends before the chosen video chunk, move backwards through the video
                // boundaries until the chunk starts within the audio stream.
                while (videoStreamIndex.getChunkTimeInNanos(videoChunkIndex) > audioStreamIndex.getStreamEndTimestampNanos()) {
                    videoChunkIndex--;
                    streamStartTimeInNanos = videoStreamIndex.getChunkTimeInNanos(videoChunkIndex);

                }
            }
            return streamStartTimeInNanos;
        } catch (IndexOutOfBoundsException e) {
            // Stepping past either end of a stream index surfaces as IndexOutOfBoundsException and
            // is reported as a boundary error. A null message becomes a single space.
            throw new ContentException(ContentException.ContentError.VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE,
                    e.getMessage() == null ? " " : e.getMessage(), null, null);
        }
    }

}
