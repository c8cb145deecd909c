package com.amazon.avod.content.image;

/**
 * The download strategy.
 */
public enum ImageDownloadStrategy {

    /**
     * Multipass strategy
     */
    MULTIPASS,

    /**
     * Serial strategy -- download images sequentially
     */
    SERIAL,

    /**
     * Unsupported.
     */
    UNSUPPORTED
    ;
}
