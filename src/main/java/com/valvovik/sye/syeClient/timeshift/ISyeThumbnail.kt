/*
 * Carries the encoded image bytes with their codec, MIME type and dimensions. The result of
 * getBitmap is nullable, so callers must check it.
 */
package com.valvovik.sye.syeClient.timeshift

import android.graphics.Bitmap
import app.codec.type.ImageCodec

/**
 * A time-shift thumbnail image taken at [serverUtcTimeMillis].
 */
interface ISyeThumbnail {
    val codec: ImageCodec
    val mimeType: String
    val serverUtcTimeMillis: Long
    val width: Int
    val height: Int
    val data: ByteArray

    fun getBitmap(): Bitmap?
}
