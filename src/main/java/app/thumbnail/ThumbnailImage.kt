/*
 * Wraps an image sample as a thumbnail, taking over its metadata and exposing its bytes as a
 * Bitmap that is decoded lazily on first request.
 */
package app.thumbnail

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.codec.ImageSample
import app.codec.type.ImageCodec
import app.listeners.Logger2
import com.valvovik.sye.syeClient.timeshift.ISyeThumbnail

class ThumbnailImage(thumbnailSample: ImageSample): ISyeThumbnail {

    val className: String = ThumbnailImage::class.java.name
    val logger = Logger2.configurer.getInstance()
    override val codec: ImageCodec = thumbnailSample.codec
    override val mimeType: String = thumbnailSample.mimeType
    override val serverUtcTimeMillis: Long = thumbnailSample.serverUtcTimeMillis
    override val width: Int = thumbnailSample.width
    override val height: Int = thumbnailSample.height
    /**
     * Same array as the sample's data, so a change made through either one shows in both.
     */
    override val data: ByteArray = thumbnailSample.data
    private var bitmap: Bitmap? = null

    override fun getBitmap(): Bitmap? {
        synchronized(this) {
            // Decoding happens under the instance lock and the result is cached; a failed decode
            // leaves bitmap null, so every later call decodes again and logs another warning.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                if (bitmap == null) {
                    logger.warn(className,"The image could not be decoded by BitmapFactory.")
                }
            }
            return bitmap
        }
    }
}
