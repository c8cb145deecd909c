package com.amazon.video.sdk.stream

/**
 * [StreamEvent] is a lower-order type, which encapsulates the [Stream] and [StreamType] information.
 */
sealed class StreamEvent {
    /**
     * 'Variant' within a 'Stream' change
     */
     data class ActiveVariantChange(
        /**
         * [StreamType] for a type of stream within which this change happens
         */
        val type: StreamType,

        /**
         * [Variant] to which the active change has happen to
         */
        val variant: Variant
    ) : StreamEvent()

    /**
     *'Stream' change/switch
     */
     data class ActiveStreamChange(
        /**
         * [StreamType] for a type of stream within which this change happens
         */
        val type: StreamType,

        /**
         * [Stream] to which the active change has happen to
         */
        val activeStream: Stream<out Variant>
    ) : StreamEvent()
}
