/*
 * Ordinals follow declaration order, so a new codec belongs after HEVC.
 */
package app.codec.type

/**
 * Video codec of a sample or stream as the client sends it: 0 Undefined, 1 AVC, 2 HEVC.
 */
enum class VideoCodec {
    Undefined,
    AVC,
    HEVC
}
