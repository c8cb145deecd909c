/*
 * Lookup tables that map the SDK's timed-text enums (color, opacity, font size, character edge,
 * font style) to matching mapping enums. Each table is built with ImmutableMap.Builder and passed,
 * with its key enum class, through Preconditions2.checkFullKeyMapping before it is stored. As
 * top-level Kotlin properties, they are all set up together when the file's class is first
 * initialized. So a problem in any table shows up on first use of any of them, including
 * getTimedTextColor.
 */
package com.amazon.video.sdk.stream

import com.amazon.avod.util.Preconditions2
import com.google.common.collect.ImmutableMap

@JvmField
val TIMED_TEXT_COLOR_TYPES: ImmutableMap<TimedTextColor, TimedTextColorMapping> = Preconditions2.checkFullKeyMapping(
    TimedTextColor::class.java,
    ImmutableMap.Builder<TimedTextColor, TimedTextColorMapping>()
        .put(TimedTextColor.BLACK, TimedTextColorMapping.BLACK)
        .put(TimedTextColor.WHITE, TimedTextColorMapping.WHITE)
        .put(TimedTextColor.RED, TimedTextColorMapping.RED)
        .put(TimedTextColor.GREEN, TimedTextColorMapping.GREEN)
        .put(TimedTextColor.YELLOW, TimedTextColorMapping.YELLOW)
        .put(TimedTextColor.MAGENTA, TimedTextColorMapping.MAGENTA)
        .put(TimedTextColor.CYAN, TimedTextColorMapping.CYAN)
        .put(TimedTextColor.BLUE, TimedTextColorMapping.BLUE)
        .build()
)

// Built only so that every opacity is checked for a mapping.
private val timedTextOpacityTypes: ImmutableMap<TimedTextOpacity, TimedTextOpacityMapping> = Preconditions2.checkFullKeyMapping(
    TimedTextOpacity::class.java,
    ImmutableMap.Builder<TimedTextOpacity, TimedTextOpacityMapping>()
        .put(TimedTextOpacity.SEMITRANSPARENT, TimedTextOpacityMapping.SEMITRANSPARENT)
        .put(TimedTextOpacity.NORMAL, TimedTextOpacityMapping.NORMAL)
        .build()
)

/**
 * Font-size table with four entries, from SMALL to EXTRALARGE.
 */
@JvmField
val TIMED_TEXT_FONT_SIZE_TYPES: ImmutableMap<TimedTextFontSize, TimedTextFontSizeMapping> = Preconditions2.checkFullKeyMapping(
    TimedTextFontSize::class.java,
    ImmutableMap.Builder<TimedTextFontSize, TimedTextFontSizeMapping>()
        .put(TimedTextFontSize.SMALL, TimedTextFontSizeMapping.SMALL)
        .put(TimedTextFontSize.MEDIUM, TimedTextFontSizeMapping.MEDIUM)
        .put(TimedTextFontSize.LARGE, TimedTextFontSizeMapping.LARGE)
        .put(TimedTextFontSize.EXTRALARGE, TimedTextFontSizeMapping.EXTRALARGE)
        .build()
)

/**
 * Character-edge table with six entries, from NONE to the two drop-shadow styles.
 */
@JvmField
val TIMED_TEXT_CHARACTER_EDGE_TYPES: ImmutableMap<TimedTextCharacterEdgeType, TimedTextCharacterEdgeTypeMapping> = Preconditions2.checkFullKeyMapping(
    TimedTextCharacterEdgeType::class.java,
    ImmutableMap.Builder<TimedTextCharacterEdgeType, TimedTextCharacterEdgeTypeMapping>()
        .put(TimedTextCharacterEdgeType.NONE, TimedTextCharacterEdgeTypeMapping.NONE)
        .put(TimedTextCharacterEdgeType.RAISED, TimedTextCharacterEdgeTypeMapping.RAISED)
        .put(TimedTextCharacterEdgeType.DEPRESSED, TimedTextCharacterEdgeTypeMapping.DEPRESSED)
        .put(TimedTextCharacterEdgeType.UNIFORM, TimedTextCharacterEdgeTypeMapping.UNIFORM)
        .put(TimedTextCharacterEdgeType.LEFT_DROP_SHADOW, TimedTextCharacterEdgeTypeMapping.LEFT_DROP_SHADOW)
        .put(TimedTextCharacterEdgeType.RIGHT_DROP_SHADOW, TimedTextCharacterEdgeTypeMapping.RIGHT_DROP_SHADOW)
        .build()
)

/**
 * Font-style table with eight entries, from DEFAULT to SMALL_CAPITALS.
 */
@JvmField
val TIMED_TEXT_FONT_STYLE_TYPES: ImmutableMap<TimedTextFontStyle, TimedTextFontStyleMapping> = Preconditions2.checkFullKeyMapping(
    TimedTextFontStyle::class.java,
    ImmutableMap.Builder<TimedTextFontStyle, TimedTextFontStyleMapping>()
        .put(TimedTextFontStyle.DEFAULT, TimedTextFontStyleMapping.DEFAULT)
        .put(TimedTextFontStyle.MONOSPACE_SERIF, TimedTextFontStyleMapping.MONOSPACE_SERIF)
        .put(TimedTextFontStyle.PROPORTIONAL_SERIF, TimedTextFontStyleMapping.PROPORTIONAL_SERIF)
        .put(TimedTextFontStyle.MONOSPACE_SANS_SERIF, TimedTextFontStyleMapping.MONOSPACE_SANS_SERIF)
        .put(TimedTextFontStyle.PROPORTIONAL_SANS_SERIF, TimedTextFontStyleMapping.PROPORTIONAL_SANS_SERIF)
        .put(TimedTextFontStyle.CASUAL, TimedTextFontStyleMapping.CASUAL)
        .put(TimedTextFontStyle.CURSIVE, TimedTextFontStyleMapping.CURSIVE)
        .put(TimedTextFontStyle.SMALL_CAPITALS, TimedTextFontStyleMapping.SMALL_CAPITALS)
        .build()
)

/**
 * Looks up the color's mapping and returns that mapping's color value. For example,
 * TimedTextColor.RED gives TimedTextColorMapping.RED's color. The !! throws if the table has no
 * entry for the color.
 */
fun getTimedTextColor(color: TimedTextColor): Int = TIMED_TEXT_COLOR_TYPES[color]!!.color
