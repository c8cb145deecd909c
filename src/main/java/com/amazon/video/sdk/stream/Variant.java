package com.amazon.video.sdk.stream;

/**
 * One encoding of a {@link Stream}.
 */
public interface Variant {
}
