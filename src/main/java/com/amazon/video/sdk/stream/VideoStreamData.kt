/*
 * A mutable VideoStream that holds a list of variants and an optional active variant, with
 * value-style toString, hashCode and equals over the id, variants and active variant.
 */
package com.amazon.video.sdk.stream

class VideoStreamData : VideoStream {
    override val id: String = ""
    var variants: List<VideoVariant> = ArrayList<VideoVariant>()
    override fun toString(): String = (("VideoStreamData(id=" + this.id) + ", variants=" + this.variants) + ", activeVariant=" + activeVariant + ")"
    /**
     * Combines the parts with a multiplier of 31; a null activeVariant adds 0.
     */
    override fun hashCode(): Int = (((this.id.hashCode() * 31 + this.variants.hashCode()) * 31) + (if (activeVariant != null) activeVariant!!.hashCode() else 0))
    /**
     * Ids and variant lists are compared by value, but activeVariant is compared by reference. So
     * two instances match only if they share the same active variant object or both have none.
     */
    override fun equals(other: Any?): Boolean = if (this === other) true else if (other !is VideoStreamData) false else if ((this.id != other.id)) false else if ((this.variants != other.variants)) false else activeVariant === other.activeVariant

    override var activeVariant: VideoVariant? = null
}
