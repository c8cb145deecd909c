package com.amazon.avod.content.classification;

/**
 * Classifies the network from the bandwidth and latency of each download.
 */
public interface Classifier {
    /**
     * @return the class of the network after this download
     */
    String reportDownload(double bandwidth, double latency);
}
