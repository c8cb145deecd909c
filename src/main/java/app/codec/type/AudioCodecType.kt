/*
 * Reordering these constants would shift their ordinals away from the numbers listed above.
 */
package app.codec.type

/**
 * Audio codec of a sample or track as the client sends it: 0 Undefined, 1 AAC, 2 EC3.
 */
enum class AudioCodecType {
    Undefined,
    AAC,
    EC3
}
