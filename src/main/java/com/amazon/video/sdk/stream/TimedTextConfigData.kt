/*
 * Default timed-text styling: white text on a black background and window, medium font, default
 * style, no character edge and no transition. The private textOpacity and textTransitionMode are
 * not exposed through TimedTextConfig, yet as constructor properties they still take part in
 * equals, hashCode and copy.
 */
package com.amazon.video.sdk.stream

internal data class TimedTextConfigData(

    override val textColor: TimedTextColor = TimedTextColor.WHITE,

    /**
     * Text opacity
     */
    private val textOpacity: TimedTextOpacity = TimedTextOpacity.NORMAL,

    override val fontSize: TimedTextFontSize = TimedTextFontSize.MEDIUM,

    override val characterEdgeType: TimedTextCharacterEdgeType = TimedTextCharacterEdgeType.NONE,

    override val fontStyle: TimedTextFontStyle = TimedTextFontStyle.DEFAULT,

    override val textBackgroundColor: TimedTextColor = TimedTextColor.BLACK,

    override val textWindowColor: TimedTextColor = TimedTextColor.BLACK,

    /**
     * Text transition mode
     */
    private val textTransitionMode: TimedTextTransitionMode = TimedTextTransitionMode.NONE
) : TimedTextConfig
