/*
 * Names the codecs a stream can report, plus an Undefined value.
 */
package com.valvovik.sye.syeClient.video

/**
 * Video codec of a stream, as reported to applications.
 */
enum class SyeVideoCodec {
    Undefined,
    AVC,
    HEVC
}
