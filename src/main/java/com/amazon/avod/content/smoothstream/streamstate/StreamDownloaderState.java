package com.amazon.avod.content.smoothstream.streamstate;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;

/**
 * The downloading-specific parts of {@link StreamReaderState} which are needed to manage when to fire
 * downloads for specific fragments
 */
public interface StreamDownloaderState extends StreamReaderState {

    /**
     * Redeclared with an unchanged signature, so one implementation satisfies both interfaces.
     */
    @Override
    int getConsumptionHead();

    /**
     * Obtains the next request for the downloader to work on
     */
    SmoothStreamingURI getNextRequest();

    /**
     * Marks a given fragment as successfully downloaded
     */
    void onSuccessfulDownload(SmoothStreamingURI streamChunkUri);

    /**
     * Returns the bitrate of the highest quality obtained for the stream of the given uri
     */
    int getHighestObtainedQualityBitrate(SmoothStreamingURI streamChunkUri);

    /**
     * @return true if the URI has already been downloaded
     */
    boolean isUriDownloaded(SmoothStreamingURI streamChunkUri);

    /**
     * Determines whether or not we should download the provided uri
     */
    boolean shouldDownloadUri(SmoothStreamingURI newUri);
}
