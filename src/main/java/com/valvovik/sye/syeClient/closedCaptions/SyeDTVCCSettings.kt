/*
 * Holds CEA-708 caption style settings, and each property has an "Overrided" flag that its setter
 * turns on. This records which values a caller set on purpose, as against values left at their
 * defaults. The copy constructor copies both values and flags from another instance. toJson writes
 * only the flagged properties and uses each enum's value field, while toStringValues writes every
 * property together with its flag.
 */
package com.valvovik.sye.syeClient.closedCaptions

import com.valvovik.sye.syeClient.generated.enums.cEA708.AspectRatio
import com.valvovik.sye.syeClient.generated.enums.cEA708.EdgeStyle
import com.valvovik.sye.syeClient.generated.enums.cEA708.FontStyle
import com.valvovik.sye.syeClient.generated.enums.cEA708.Opacity
import com.valvovik.sye.syeClient.generated.enums.cEA708.PenSize
import com.valvovik.sye.syeClient.generated.enums.cEA708.SafeTitleArea
import org.json.JSONObject

/**
 * A flag tracks assignment, not change: setting a property to its own default still marks it
 * overridden. Only a direct write to the flag field clears it again.
 */
class SyeDTVCCSettings {

    /**
     * Colors are plain Int values, passed unchanged to both JSON and the string form; no channel
     * packing is read here.
     */
    var windowFillColor = 0
        set(value) {
            isWindowFillColorOverrided = true
            field = value
        }
    /**
     * The flag fields are public and writable, which lets the copy constructor put back a source
     * flag of false after a setter has raised it.
     */
    var isWindowFillColorOverrided = false

    /**
     * Text opacity defaults to Solid, while the window and background opacities default to
     * Transparent; toStringValues reports these defaults even when they are not flagged.
     */
    var windowOpacity: Opacity = Opacity.Transparent
        set(value) {
            isWindowOpacityOverrided = true
            field = value
        }
    var isWindowOpacityOverrided = false

    var textBackgroundColor = 0
        set(value) {
            isTextBackgroundColorOverrided = true
            field = value
        }
    var isTextBackgroundColorOverrided = false

    var textBackgroundOpacity: Opacity = Opacity.Transparent
        set(value) {
            isTextBackgroundOpacityOverrided = true
            field = value
        }
    var isTextBackgroundOpacityOverrided = false

    var textColor = 0
        set(value) {
            isTextColorOverrided = true
            field = value
        }
    var isTextColorOverrided = false

    var textOpacity: Opacity = Opacity.Solid
        set(value) {
            isTextOpacityOverrided = true
            field = value
        }
    var isTextOpacityOverrided = false

    var textEdgeColor = 0
        set(value) {
            isTextEdgeColorOverrided = true
            field = value
        }
    var isTextEdgeColorOverrided = false

    var textEdgeStyle: EdgeStyle = EdgeStyle.None
        set(value) {
            isTextEdgeStyleOverrided = true
            field = value
        }
    var isTextEdgeStyleOverrided = false

    var fontStyle: FontStyle = FontStyle.Default
        set(value) {
            isFontStyleOverrided = true
            field = value
        }
    var isFontStyleOverrided = false

    var penSize: PenSize = PenSize.Standard
        set(value) {
            isPenSizeOverrided = true
            field = value
        }
    var isPenSizeOverrided = false

    var safeTitleArea: SafeTitleArea = SafeTitleArea.Percent_80
        set(value) {
            isSafeTitleAreaOverrided = true
            field = value
        }
    var isSafeTitleAreaOverrided = false

    var aspectRatio: AspectRatio = AspectRatio.Aspect_4_3
        set(value) {
            isAspectRatioOverrided = true
            field = value
        }
    var isAspectRatioOverrided = false

    /**
     * The no-argument constructor leaves all twelve flags false, so toJson on a fresh object
     * returns "{}".
     */
    constructor()

    /**
     * A null source leaves the defaults in place with all flags false, the same as the no-argument
     * constructor.
     */
    constructor(settings: SyeDTVCCSettings?) {
        if (settings != null) {
            // Each value assignment runs its setter and raises the flag, so the flag copy right
            // after it is what restores a source flag of false. The two lines of each pair must
            // stay in this order, or every copied property would appear overridden.
            this.windowFillColor = settings.windowFillColor
            this.isWindowFillColorOverrided = settings.isWindowFillColorOverrided
            this.windowOpacity = settings.windowOpacity
            this.isWindowOpacityOverrided = settings.isWindowOpacityOverrided
            this.textBackgroundColor = settings.textBackgroundColor
            this.isTextBackgroundColorOverrided = settings.isTextBackgroundColorOverrided
            this.textBackgroundOpacity = settings.textBackgroundOpacity
            this.isTextBackgroundOpacityOverrided = settings.isTextBackgroundOpacityOverrided
            this.textColor = settings.textColor
            this.isTextColorOverrided = settings.isTextColorOverrided
            this.textOpacity = settings.textOpacity
            this.isTextOpacityOverrided = settings.isTextOpacityOverrided
            this.textEdgeColor = settings.textEdgeColor
            this.isTextEdgeColorOverrided = settings.isTextEdgeColorOverrided
            this.textEdgeStyle = settings.textEdgeStyle
            this.isTextEdgeStyleOverrided = settings.isTextEdgeStyleOverrided
            this.fontStyle = settings.fontStyle
            this.isFontStyleOverrided = settings.isFontStyleOverrided
            this.penSize = settings.penSize
            this.isPenSizeOverrided = settings.isPenSizeOverrided
            this.safeTitleArea = settings.safeTitleArea
            this.isSafeTitleAreaOverrided = settings.isSafeTitleAreaOverrided
            this.aspectRatio = settings.aspectRatio
            this.isAspectRatioOverrided = settings.isAspectRatioOverrided
        }
    }

    /**
     * Only flagged properties become keys. For example, a fresh object with only textColor set to
     * 16777215 produces {"textColor":16777215}, and the other eleven are left out for the receiver
     * to default.
     */
    fun toJson(): String {
        val json = JSONObject()
        if (isWindowFillColorOverrided) {
            json.put("windowFillColor", windowFillColor)
        }
        if (isWindowOpacityOverrided) {
            // Enum-typed properties are written as their value field, not their name, and the
            // color properties as raw integers.
            json.put("windowOpacity", windowOpacity.value)
        }
        if (isTextBackgroundColorOverrided) {
            json.put("textBackgroundColor", textBackgroundColor)
        }
        if (isTextBackgroundOpacityOverrided) {
            json.put("textBackgroundOpacity", textBackgroundOpacity.value)
        }
        if (isTextColorOverrided) {
            json.put("textColor", textColor)
        }
        if (isTextOpacityOverrided) {
            json.put("textOpacity", textOpacity.value)
        }
        if (isTextEdgeColorOverrided) {
            json.put("textEdgeColor", textEdgeColor)
        }
        if (isTextEdgeStyleOverrided) {
            json.put("textEdgeStyle", textEdgeStyle.value)
        }
        if (isFontStyleOverrided) {
            json.put("fontStyle", fontStyle.value)
        }
        if (isPenSizeOverrided) {
            json.put("penSize", penSize.value)
        }
        if (isSafeTitleAreaOverrided) {
            json.put("safeTitleArea", safeTitleArea.value)
        }
        if (isAspectRatioOverrided) {
            json.put("aspectRatio", aspectRatio.value)
        }
        return json.toString()
    }

    /**
     * Writes all twelve properties in a fixed order as "value:flag" pairs, with flag 1 or 0 and a
     * comma after every pair, including the last. For example, a fresh object starts with "0:0,"
     * for windowFillColor. Unlike toJson, this includes values whose flag is not set.
     */
    fun toStringValues(): String {
        return (StringBuilder()
            .append(windowFillColor).append(":").append(if (isWindowFillColorOverrided) "1" else "0").append(",")
            .append(windowOpacity.value).append(":").append(if (isWindowOpacityOverrided) "1" else "0").append(",")
            .append(textBackgroundColor).append(":").append(if (isTextBackgroundColorOverrided) "1" else "0").append(",")
            .append(textBackgroundOpacity.value).append(":").append(if (isTextBackgroundOpacityOverrided) "1" else "0").append(",")
            .append(textColor).append(":").append(if (isTextColorOverrided) "1" else "0").append(",")
            .append(textOpacity.value).append(":").append(if (isTextOpacityOverrided) "1" else "0").append(",")
            .append(textEdgeColor).append(":").append(if (isTextEdgeColorOverrided) "1" else "0").append(",")
            .append(textEdgeStyle.value).append(":").append(if (isTextEdgeStyleOverrided) "1" else "0").append(",")
            .append(fontStyle.value).append(":").append(if (isFontStyleOverrided) "1" else "0").append(",")
            .append(penSize.value).append(":").append(if (isPenSizeOverrided) "1" else "0").append(",")
            .append(safeTitleArea.value).append(":").append(if (isSafeTitleAreaOverrided) "1" else "0").append(",")
            .append(aspectRatio.value).append(":").append(if (isAspectRatioOverrided) "1" else "0").append(",")
                .toString())
    }
}
