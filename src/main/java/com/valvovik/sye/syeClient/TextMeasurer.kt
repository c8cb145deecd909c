/*
 * The width comes straight from TextPaint.measureText, so it depends on the paint's typeface and
 * size; cachedMeasurements stays null until it is set.
 */
package com.valvovik.sye.syeClient

import android.text.TextPaint

/**
 * Measures the caption glyphs the native client lays captions out with
 * ([app.captions.json.MeasurementGlyphs]); the joined result is kept for the process.
 */
internal object TextMeasurer {
    var cachedMeasurements: String? = null

    fun measure(paint: TextPaint, glyphs: String): Float = paint.measureText(glyphs)
}
