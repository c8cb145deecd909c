/*
 * Each level value is a distinct power of two, so values can be combined into a bit mask.
 */
package app.model.codec

/**
 * AVC levels, with the level numbers of [android.media.MediaCodecInfo.CodecProfileLevel].
 */
enum class AvcLevel(override val value: Int) : CodecLevel {
    AVCLevel31(0x200),
    AVCLevel41(0x1000),
    AVCLevel42(0x2000),
    AVCLevel51(0x8000),
    AVCLevel52(0x10000)
}
