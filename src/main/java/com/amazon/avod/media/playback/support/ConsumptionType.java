/*
 * Two-valued enum with no fields or behaviour of its own.
 */
package com.amazon.avod.media.playback.support;

/**
 * How a title is consumed: streamed, or downloaded for offline playback.
 */
public enum ConsumptionType {
    Streaming,
    Download
}
