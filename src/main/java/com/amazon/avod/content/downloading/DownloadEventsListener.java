package com.amazon.avod.content.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.urlvending.ContentUrl;

import java.util.List;
import java.util.Map;

/**
 * Listener for download events.
 *
 */
public interface DownloadEventsListener {
    /**
     * Notifies listener about an error while downloading a chunk.
     *
     * @param httpUri URL of the chunk that was downloaded.
     * @param uri Smooth Streaming stream URI of downloaded chunk
     * @param error Details about data error occurred during download
     * @param responseCode HTTP response code for request.
     * @param responseHeaders HTTP response headers
     */
    void onDownloadError(ContentUrl httpUri, SmoothStreamingURI uri, final ContentException error,
                         int responseCode, Map<String, List<String>> responseHeaders);

    /**
     * Notifies listener about change in buffer size.
     *
     * @param bufferSize Current size of full buffer in bytes.
     * @param streamIndex SmoothStreamingIndex for track
     * @param bufferSizeReached True if buffer size reached
     */
    void onBufferSizeChange(long bufferSize, StreamIndex streamIndex, boolean bufferSizeReached);

    /**
     * Notifies the listener that the buffer is filled.
     */
    void onBufferFilled();

}
