/*
 * Parses a JSON object into a read-only description of one video stream: codec, width, height,
 * frame rate as a numerator and denominator, and bitrate. Construction goes only through
 * parseJson, which wraps JSON errors in RuntimeException. getAndroidMimeType turns the codec into
 * an Android MediaFormat MIME type for the decoder side.
 */
package com.valvovik.sye.syeClient.video

import android.media.MediaFormat
import app.codec.type.VideoCodec
import org.json.JSONException
import org.json.JSONObject

class SyeVideoStreamInfo private constructor(jsonString: String) :
    ISyeVideoStreamInfo {

    private val codec: SyeVideoCodec
    private val width: Int
    private val height: Int
    private val framerateNum: Int
    private val framerateDen: Int
    private val bitrate: Int

    init {
        val json = JSONObject(jsonString)
        val codecValue = json.getInt("codec")
        // Only 0, 1 and 2 are accepted; a value such as 3 throws IllegalArgumentException, which
        // parseJson lets through unwrapped.
        val videoCodec = when (codecValue) {
            0 -> VideoCodec.Undefined
            1 -> VideoCodec.AVC
            2 -> VideoCodec.HEVC
            else -> throw IllegalArgumentException("No VideoCodec with value $codecValue")
        }
        // Convert to the public codec type
        codec = when (videoCodec) {
            VideoCodec.AVC -> SyeVideoCodec.AVC
            VideoCodec.HEVC -> SyeVideoCodec.HEVC
            else -> SyeVideoCodec.Undefined
        }
        // Each getInt throws JSONException if its key is missing or its value can't be read as an
        // int.
        width = json.getInt("width")
        height = json.getInt("height")
        framerateNum = json.getInt("framerateNum")
        framerateDen = json.getInt("framerateDen")
        bitrate = json.getInt("bitrate")
    }

    override fun getCodec() : SyeVideoCodec {
        return codec;
    }
    override fun getWidth() : Int {
        return width;
    }
    override fun getHeight() : Int {
        return height;
    }
    override fun getFramerateNum() : Int {
        return framerateNum;
    }
    override fun getFramerateDen() : Int {
        return framerateDen;
    }
    override fun getBitrate() : Int {
        return bitrate;
    }

    companion object {

        @JvmStatic
        fun parseJson(jsonString : String) : SyeVideoStreamInfo {
            // Malformed JSON or a missing key leaves here as a RuntimeException whose cause is the
            // JSONException.
            try {
                return SyeVideoStreamInfo(jsonString)
            } catch (e: JSONException) {
                throw RuntimeException(e)
            }
        }
    }

    /**
     * Null for an Undefined codec, so callers must handle having no MIME type.
     */
    internal fun getAndroidMimeType() : String? {
        return when (codec){
            SyeVideoCodec.AVC -> MediaFormat.MIMETYPE_VIDEO_AVC
            SyeVideoCodec.HEVC -> MediaFormat.MIMETYPE_VIDEO_HEVC
            SyeVideoCodec.Undefined -> null
        }
    }

}
