package app.audio

import com.valvovik.sye.syeClient.audio.ISyeAudioStreamInfo
import com.valvovik.sye.syeClient.audio.SyeAudioCodec
import com.valvovik.sye.syeClient.audio.SyeAudioCodecProfile

class AudioStreamInfo(
    override val language: String,
    override val languageDescription: String,
    override val codec: SyeAudioCodec,
    override val codecProfile: SyeAudioCodecProfile,
    override val numChannels: Int,
    override val sampleRate: Int,) : ISyeAudioStreamInfo {

    /**
     * The empty companion lets extension functions be called on the class name.
     */
    companion object Factory
}
