/*
 * Paints caption windows that are already laid out onto a canvas in one pass: a fill rectangle per
 * window, then, for each row, every token's background rectangle and text. All positions come from
 * the window's area and cell sizes, so the only thing measured here is each token's text width.
 * One Paint and one TextPaint are reused across all windows and tokens, so every draw sets their
 * colour and style first.
 */
package app.captions.json

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint
import android.view.View
import app.captions.CaptionPainter
import app.captions.json.JsonCaptionData.CaptionFrame.CaptionWindow
import com.valvovik.sye.syeClient.generated.enums.cEA708.Opacity

/**
 * Paints CEA-708 caption windows laid out by the client. The client lays captions out in cells
 * measured from the glyphs below, so the same glyphs are measured once at setup
 * ([com.valvovik.sye.syeClient.TextMeasurer]).
 */
class MeasurementGlyphs(@Suppress("UNUSED_PARAMETER") view: View) : CaptionPainter {
    companion object {
        const val FIRST = "0"
        const val SECOND = "W"
        const val THIRD = "M"
        const val FOURTH = "i"
        const val FIFTH = "g"
        const val SIXTH = "_"
        const val SEVENTH = " "
        const val EIGHTH = "|"
        const val NINTH = "\u2588"

        /**
         * Maps caption opacity to Paint alpha: transparent to 0, translucent to 128, and any other
         * value to fully opaque 255.
         */
        private fun alpha(opacity: Opacity) = when (opacity) {
            Opacity.Transparent -> 0
            Opacity.Translucent -> 128
            else -> 255
        }
    }

    private val fillPaint = Paint()
    /**
     * Antialiasing and subpixel text are set once and kept for every token.
     */
    private val textPaint = TextPaint().apply { isAntiAlias = true; isSubpixelText = true }

    /**
     * Each window gets its fill, then each row's tokens at their cell positions, with the token's
     * background behind the text.
     */
    fun paint(windows: List<CaptionWindow>, canvas: Canvas) {
        for (window in windows) {
            val area = window.area
            fillPaint.color = window.fillColor
            // Setting alpha after color replaces the colour's own alpha byte, so opacity comes
            // only from fillOpacity.
            fillPaint.alpha = alpha(window.fillOpacity)
            canvas.drawRect(area.originX.toFloat(), area.originY.toFloat(),
                (area.originX + area.width).toFloat(), (area.originY + area.height).toFloat(), fillPaint)
            // Font height is set per window, so all rows of one window share a text size.
            textPaint.textSize = window.fontHeight.toFloat()
            window.rows.forEachIndexed { row, captionRow ->
                val top = (area.originY + row * window.cellHeight).toFloat()
                for (token in captionRow.tokens) {
                    // A token's pos counts cells, not pixels: pos 4 with cellWidth 20 and originX
                    // 10 starts at 90.
                    val left = (area.originX + token.pos * window.cellWidth).toFloat()
                    fillPaint.color = token.bgColor
                    fillPaint.alpha = alpha(token.bgOpacity)
                    // The background spans the measured text width rather than whole cells, and
                    // the full cell height.
                    canvas.drawRect(left, top, left + textPaint.measureText(token.text), top + window.cellHeight, fillPaint)
                    // OR-ing with opaque black forces the alpha byte to 0xFF and keeps the RGB, so
                    // 0x00FF0000 becomes 0xFFFF0000.
                    textPaint.color = token.textColor or Color.BLACK
                    textPaint.isUnderlineText = token.textUnderline
                    // A negative skew slants the glyphs to the right for italics; 0 removes it
                    // again for the next token.
                    textPaint.textSkewX = if (token.textItalics) -0.25f else 0f
                    // The baseline sits one descent above the cell's bottom, so descenders stay
                    // inside the cell.
                    canvas.drawText(token.text, left, top + window.cellHeight - textPaint.descent(), textPaint)
                }
            }
        }
    }
}
