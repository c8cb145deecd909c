/*
 * The two kinds of video decoder failure: an unsupported format, or a platform error.
 */
package app.codec.decoder.error

/**
 * Video decoder failures; each is reported as the player error of the same name.
 */
enum class VideoDecoderError {
    UnsupportedVideoFormat,
    PlatformException
}
