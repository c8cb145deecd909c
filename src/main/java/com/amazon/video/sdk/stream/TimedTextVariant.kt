package com.amazon.video.sdk.stream

/**
 * One encoding of a timed text stream.
 */
interface TimedTextVariant : Variant
