/*
 * Jackson fills it from the startTime and endTime JSON fields, and Parcelable lets it travel in
 * Parcels and Bundles.
 */
package com.amazon.imdb.tv.mobile.app.player.model

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A part of a title the viewer may skip, such as the intro or the recap, as start and end in ms.
 */
data class MobileSkipElement(
    @JsonProperty("startTime") val startTime: Long,
    @JsonProperty("endTime") val endTime: Long
) : Parcelable {

    override fun describeContents() = 0

    /**
     * Write order must match createFromParcel: startTime first, then endTime, which Kotlin's
     * left-to-right argument evaluation reads back in the same order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(startTime)
        out.writeLong(endTime)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MobileSkipElement> = object : Parcelable.Creator<MobileSkipElement> {
            override fun createFromParcel(parcel: Parcel) = MobileSkipElement(parcel.readLong(), parcel.readLong())

            override fun newArray(size: Int) = arrayOfNulls<MobileSkipElement>(size)
        }
    }
}
