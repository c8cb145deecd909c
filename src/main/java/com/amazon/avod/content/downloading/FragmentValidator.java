/*
 * Reads a downloaded fragment fully into the caller's growable buffer and checks it with the MP4
 * fragment parser before anyone consumes it. The validation mode is read once from the playback
 * config at construction. With mode NONE the original stream passes through untouched. Otherwise a
 * pooled direct buffer is borrowed for the parser and always returned in the finally block. On
 * success the caller gets a stream over the caller-owned byte array.
 */
package com.amazon.avod.content.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.FragmentValidationMode;
import com.amazon.avod.content.smoothstream.Mp4FragmentParser;
import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.resources.SurgingDirectBufferPool;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

public class FragmentValidator {
    /**
     * Initial size of each pooled validation buffer: 256 kilobytes, as converted by DataUnit.
     */
    public static final int INITIAL_BUFFER_SIZE_BYTES = (int)DataUnit.KILOBYTES.toBytes(256.0f);
    public final Mp4FragmentParser mMp4FragmentParser;
    public final SurgingResourcePool<DirectBuffer> mFragmentValidationBufferPool;

    public final FragmentValidationMode mFragmentValidationMode;

    public FragmentValidator(final Mp4FragmentParser fragmentParser,
                      final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig) {
        mFragmentValidationMode = smoothStreamingPlaybackConfig.mDownloadValidationMode.getValue();
        mMp4FragmentParser = fragmentParser;

        mFragmentValidationBufferPool = new SurgingDirectBufferPool(0, INITIAL_BUFFER_SIZE_BYTES);
    }

    public InputStream openValidatedStream(final InputStream downloadedFragmentStream,
                                           final int contentLength,
                                           final boolean isLastFragment,
                                           final GrowableBuffer growableBuffer,
                                           final URL downloadSourceUrl) throws ContentException {
        //skip validation
        if (mFragmentValidationMode == FragmentValidationMode.NONE) {
            return downloadedFragmentStream;
        }

        // The borrowed buffer is handed to the parser alongside the fragment bytes; it must not be
        // used after the finally block returns it to the pool.
        final DirectBuffer buffer = mFragmentValidationBufferPool.requestResource();
        try {
            // The fragment is copied into growableBuffer's array, so the returned stream reads
            // that array directly; the caller must not reuse growableBuffer until the stream is
            // consumed.
            growableBuffer.ensureCapacity(contentLength);

            final byte[] bufferArray = growableBuffer.mBuffer;
            // Guava's readFully throws EOFException if the stream ends before contentLength bytes
            // arrive, and that lands in the catch below.
            ByteStreams.readFully(downloadedFragmentStream, bufferArray, 0, contentLength);
            // HEADER_ONLY mode passes true as the header-only flag; any other non-NONE mode passes
            // false.
            if (!mMp4FragmentParser.validate(
                    bufferArray,
                    0,
                    contentLength,
                    mFragmentValidationMode == FragmentValidationMode.HEADER_ONLY,
                    isLastFragment,
                    buffer)) {
                throw new ContentException(ContentException.ContentError.CDN_ERROR,
                        "fragment failed validation!",
                        null,
                        downloadSourceUrl);
            }

            // ensureCapacity may leave the array longer than contentLength, so limit caps reads at
            // exactly contentLength bytes.
            final ByteArrayInputStream is = new ByteArrayInputStream(bufferArray);
            return ByteStreams.limit(is, contentLength);
        } catch (final Exception e) {
            DLog.warnf("Fragment validation failed with: %s", e);
            throw new ContentException(ContentException.ContentError.CDN_ERROR,
                    "fragment validation threw unexpected exception!",
                    e,
                    downloadSourceUrl);
        } finally {
            mFragmentValidationBufferPool.releaseResource(buffer);
        }
    }
}
