/*
 * Each value is four times the one before, so numeric order matches level order; for example,
 * level 5 at 0x4000 sits above 4.1 at 0x1000.
 */
package app.model.codec

/**
 * HEVC main tier levels, with the level numbers of [android.media.MediaCodecInfo.CodecProfileLevel].
 */
enum class HevcLevel(override val value: Int) : CodecLevel {
    HEVCMainTierLevel3(0x40),
    HEVCMainTierLevel31(0x100),
    HEVCMainTierLevel4(0x400),
    HEVCMainTierLevel41(0x1000),
    HEVCMainTierLevel5(0x4000),
    HEVCMainTierLevel51(0x10000),
    HEVCMainTierLevel52(0x40000),
    HEVCMainTierLevel6(0x100000),
    HEVCMainTierLevel61(0x400000),
    HEVCMainTierLevel62(0x1000000)
}
