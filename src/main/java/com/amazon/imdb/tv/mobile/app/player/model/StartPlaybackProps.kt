/*
 * Holds what is needed to start playback, bound from JSON by Jackson and passed between Android
 * components as a Parcelable. writeToParcel and CREATOR.createFromParcel must handle fields in the
 * same order. Nullable numbers, skip elements and the restriction flag each get a leading int
 * marker, 0 for null and 1 for present. Nullable strings rely on Parcel's own null handling.
 * Adding or reordering a field means changing both sides together.
 */
package com.amazon.imdb.tv.mobile.app.player.model

import android.os.Parcel
import android.os.Parcelable
import android.os.Parcelable.Creator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Callers may omit introTime and every field after it; restrictedForPlayback then defaults to
 * false, not null.
 */
data class StartPlaybackProps(
    @JsonProperty("contentId") val contentId: String,
    @JsonProperty("name") val name: String,
    @JsonProperty("playableContentType") val playableContentType: PlayableContentType,
    @JsonProperty("seriesName") val seriesName: String?,
    @JsonProperty("seasonNumber") val seasonNumber: Int?,
    @JsonProperty("episodeNumber") val episodeNumber: Int?,
    @JsonProperty("position") val position: Long?,
    @JsonProperty("contentLengthInSeconds") val contentLengthInSeconds: Long?,
    @JsonProperty("endCreditsTime") val endCreditsTime: Long?,
    @JsonProperty("introTimes") val introTime: MobileSkipElement? = null,
    @JsonProperty("recapTimes") val recapTime: MobileSkipElement? = null,
    @JsonProperty("channelName") val channelName: String? = null,
    @JsonProperty("linearStartTime") val linearStartTime: String? = null,
    @JsonProperty("linearEndTime") val linearEndTime: String? = null,
    @JsonProperty("startPlaybackTimeForMetrics") val startPlaybackTimeForMetrics: String? = null,
    @JsonProperty("itemProducerID") val itemProducerID: String? = null,
    @JsonProperty("restrictedForPlayback") val restrictedForPlayback: Boolean? = false
): Parcelable {

    /**
     * 0 declares that the parcel holds no file descriptors.
     */
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeString(contentId)
        writeString(name)
        // The enum travels by name and is rebuilt with valueOf, so a constant renamed between
        // write and read throws IllegalArgumentException.
        writeString(playableContentType.name)
        writeString(seriesName)
        // For example, seasonNumber 3 writes 1 then 3, while null writes only 0; the reader checks
        // the marker before reading a value.
        if (seasonNumber == null) writeInt(0) else {
            writeInt(1)
            writeInt(seasonNumber)
        }
        if (episodeNumber == null) writeInt(0) else {
            writeInt(1)
            writeInt(episodeNumber)
        }
        if (position == null) writeInt(0) else {
            writeInt(1)
            writeLong(position)
        }
        if (contentLengthInSeconds == null) writeInt(0) else {
            writeInt(1)
            writeLong(contentLengthInSeconds)
        }
        if (endCreditsTime == null) writeInt(0) else {
            writeInt(1)
            writeLong(endCreditsTime)
        }
        // Delegates to MobileSkipElement's own layout, which must match the
        // MobileSkipElement.CREATOR used on read.
        if (introTime == null) writeInt(0) else {
            writeInt(1)
            introTime.writeToParcel(out, flags)
        }
        if (recapTime == null) writeInt(0) else {
            writeInt(1)
            recapTime.writeToParcel(out, flags)
        }
        writeString(channelName)
        writeString(linearStartTime)
        writeString(linearEndTime)
        writeString(startPlaybackTimeForMetrics)
        writeString(itemProducerID)
        // true writes 1 then 1, false writes 1 then 0, and null writes only 0.
        if (restrictedForPlayback == null) writeInt(0) else {
            writeInt(1)
            writeInt(if (restrictedForPlayback) 1 else 0)
        }

    }

    companion object {
        @JvmField
        val CREATOR: Creator<StartPlaybackProps> = object : Creator<StartPlaybackProps> {
            // Reads in exactly the write order. The first three strings are non-null when written,
            // hence the !!, and each marker int is consumed before its value.
            override fun createFromParcel(parcel: Parcel) =
                StartPlaybackProps(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    PlayableContentType.valueOf(parcel.readString()!!),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readLong(),
                    if (parcel.readInt() == 0) null else parcel.readLong(),
                    if (parcel.readInt() == 0) null else parcel.readLong(),
                    if (parcel.readInt() == 0) null else MobileSkipElement.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else MobileSkipElement.CREATOR.createFromParcel(parcel),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                )

            // Array factory the Parcelable contract requires for typed arrays of this class.
            override fun newArray(size: Int) = arrayOfNulls<StartPlaybackProps>(size)
        }
    }
}
