/*
 * Besides a language and an optional type, subtype and label, a timed text stream holds its
 * variants, the active variant or null, and a matcher.
 */
package com.amazon.video.sdk.stream

/**
 * Interface for a timed text (subtitle or caption) stream.
 */
interface TimedTextStream : Stream<TimedTextVariant> {
    val language: String

    val type: TimedTextType?

    val subtype: TimedTextSubtype?

    /**
     * Matcher that selects this stream among others.
     */
    val matcher: TimedTextStreamMatcher

    val label: String?

    val variants: List<TimedTextVariant>

    val activeVariant: TimedTextVariant?
}
