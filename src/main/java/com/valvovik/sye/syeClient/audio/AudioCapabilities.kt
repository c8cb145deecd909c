package com.valvovik.sye.syeClient.audio

/**
 * What the audio output can play: the [android.media.AudioFormat] encodings and the channel count.
 */
class AudioCapabilities(val encodings: List<Int>, val maxChannels: Int)
