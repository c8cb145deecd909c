/*
 * The listed numbers match the ordinals, so the order of the constants must stay as it is.
 */
package app.codec.type

/**
 * Codec of a thumbnail image as the client sends it: 0 Undefined, 1 JPEG.
 */
enum class ImageCodec {
    Undefined,
    JPEG
}
