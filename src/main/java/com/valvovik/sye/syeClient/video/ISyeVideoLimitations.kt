/*
 * Declares writable bitrate and height caps that every player reads.
 */
package com.valvovik.sye.syeClient.video

/**
 * Process-wide upper bounds on the video the players pick; 0 means no bound.
 */
interface ISyeVideoLimitations {
    var maxBitrate: Int
    var maxHeight: Int
}
