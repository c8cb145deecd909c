/*
 * Maps audio codec and profile enums between the client's internal, generated and public forms,
 * picks the engine's channel layout for a stream, and finds where stale video samples end. The
 * when expressions cover every constant without an else branch, so adding a constant to a source
 * enum stops compilation until it is mapped. For stale samples, with syncedLocalTime 1_000_000 a
 * sample at 900_000 is 100 ms late and counts, while one at 950_000 is only 50 ms late and does
 * not; the scan runs from the end, so the latest such IDR frame is chosen.
 */
package app.util

import app.codec.type.AudioCodecType
import com.amazon.avod.media.AudioFormat
import com.valvovik.sye.syeClient.audio.SyeAudioCodec
import com.valvovik.sye.syeClient.audio.SyeAudioCodecProfile
import com.valvovik.sye.syeClient.generated.enums.AudioCodecProfile
import com.valvovik.sye.syeClient.generated.enums.GeneratedAudioCodec

/**
 * Converts the client's audio codec to the public codec type.
 */
fun AudioCodecType.toSyeCodec(): SyeAudioCodec = when (this) {
    AudioCodecType.Undefined -> SyeAudioCodec.Undefined
    AudioCodecType.AAC -> SyeAudioCodec.AAC
    AudioCodecType.EC3 -> SyeAudioCodec.EC3
}

fun AudioCodecProfile.toSyeCodecProfile(): SyeAudioCodecProfile = when (this) {
    AudioCodecProfile.Undefined -> SyeAudioCodecProfile.Undefined
    AudioCodecProfile.AAC_LC -> SyeAudioCodecProfile.AAC_LC
    AudioCodecProfile.EC3_Atmos -> SyeAudioCodecProfile.EC3_Atmos
    AudioCodecProfile.EC3 -> SyeAudioCodecProfile.EC3
}

/**
 * Only this generated form has AC3, which maps straight to the public AC3.
 */
fun GeneratedAudioCodec.toSyeAudioCodec(): SyeAudioCodec = when (this) {
    GeneratedAudioCodec.Undefined -> SyeAudioCodec.Undefined
    GeneratedAudioCodec.AAC -> SyeAudioCodec.AAC
    GeneratedAudioCodec.EC3 -> SyeAudioCodec.EC3
    GeneratedAudioCodec.AC3 -> SyeAudioCodec.AC3
}

/**
 * The engine's audio format for a stream: Dolby Atmos counts as 7.1, other Dolby streams as 5.1,
 * everything else as stereo.
 */
fun fromSyeAudioCodec(codec: SyeAudioCodec, profile: SyeAudioCodecProfile): AudioFormat = when {
    // The profile is checked before the codec, so an EC3_Atmos profile gives 7.1 whatever codec
    // comes with it, while AAC or Undefined with any other profile falls through to stereo.
    profile == SyeAudioCodecProfile.EC3_Atmos -> AudioFormat.AC_3_7_1
    codec == SyeAudioCodec.EC3 || codec == SyeAudioCodec.AC3 -> AudioFormat.AC_3_5_1
    else -> AudioFormat.STEREO
}

/**
 * Index of the last IDR frame in [samples] that is already more than 60 ms late at
 * [syncedLocalTime], or null when there is none; samples before it can be dropped.
 */
fun indexOfLastOldIdrFrame(samples: List<com.valvovik.sye.syeClient.video.SyeVideoSample>, syncedLocalTime: Long): Int? =
    samples.indices.lastOrNull { samples[it].isIDRFrame && samples[it].localTimeMicros - syncedLocalTime < -60_000L }
