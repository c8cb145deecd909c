/*
 * Immutable value object for one timed text stream: its id, language, type and subtype, the
 * matcher used to select it, and an optional label, variants and active variant.
 */
package com.amazon.video.sdk.stream

/**
 * POJO, SDK representation of timed text metadata
 */
data class TimedTextStreamData(
    override val id: String,
    override val language: String,
    override val type: TimedTextType?,
    override val subtype: TimedTextSubtype?,
    override val matcher: TimedTextStreamMatcher,
    override val label: String? = null,
    override val variants: List<TimedTextVariant> = emptyList(),
    override val activeVariant: TimedTextVariant? = null
) : TimedTextStream {

    /**
     * Omits the variant arguments, passing an empty variant list and leaving activeVariant null.
     */
    constructor(
        id: String,
        language: String,
        type: TimedTextType?,
        subtype: TimedTextSubtype?,
        matcher: TimedTextStreamMatcher,
        label: String?
    ) : this(id, language, type, subtype, matcher, label, emptyList())

}
