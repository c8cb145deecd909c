package com.amazon.avod.content.image;

/**
 * An enum to differentiate between forward pass and backward pass.
 */
public enum DownloadDirection {
    /**
     * FORWARD walks thumbnail indexes upward and BACKWARD downward; each direction has its own
     * retry count.
     */
    FORWARD, BACKWARD
}
