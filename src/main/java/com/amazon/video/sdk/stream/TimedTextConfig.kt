/*
 * Describes caption appearance; the same colour type serves the text, its background and the text
 * window.
 */
package com.amazon.video.sdk.stream

/**
 * Styling of the timed text shown.
 */
interface TimedTextConfig {
    val textColor: TimedTextColor

    val fontSize: TimedTextFontSize

    val characterEdgeType: TimedTextCharacterEdgeType

    val fontStyle: TimedTextFontStyle

    val textBackgroundColor: TimedTextColor

    val textWindowColor: TimedTextColor
}
