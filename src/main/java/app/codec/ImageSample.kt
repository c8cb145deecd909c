/*
 * Builds one image sample from JSON metadata plus a separate array of binary buffers, where the
 * JSON names its pixel bytes only by an index into that array.
 */
package app.codec

import app.codec.type.ImageCodec
import org.json.JSONObject

class ImageSample(json: String, dataArray: Array<ByteArray>) {
    val codec: ImageCodec
    val mimeType: String
    val serverUtcTimeMillis: Long
    val width: Int
    val height: Int
    val data: ByteArray

    init {
        val jsonObject = JSONObject(json)
        // Only 0 (Undefined) and 1 (JPEG) are accepted; any other codec number throws
        // IllegalArgumentException.
        this.codec = when (val codecInt = jsonObject.getInt("codec")) {
            0 -> ImageCodec.Undefined
            1 -> ImageCodec.JPEG
            else -> throw IllegalArgumentException("No ImageCodec with value $codecInt")
        }
        this.mimeType = jsonObject.getString("mimeType")
        this.serverUtcTimeMillis = jsonObject.getLong("serverUtcTimeMillis")
        this.width = jsonObject.getInt("width")
        this.height = jsonObject.getInt("height")

        // The "data" key holds an index, e.g. 2 selects dataArray[2]; an index outside the array
        // throws, and the selected array is shared, not copied.
        val dataIndex = jsonObject.getInt("data")
        this.data = dataArray[dataIndex]
    }
}
