/*
 * Audio variant whose constructor keeps just the bitrate as a property.
 */
package com.amazon.video.sdk.stream

class AudioVariantImpl (codec: AudioCodec, tech: AudioTech, override val bitrate: Int) : AudioVariant
