/*
 * Carries the activity name and optional playback props from Jackson-mapped JSON into a fragment
 * Bundle through a hand-written Parcelable. The parcel layout is the activity name string, then an
 * int flag (0 when there are no playback props, 1 when there are), then the StartPlaybackProps
 * data. CREATOR must read these back in exactly that order.
 */
package com.amazon.imdb.tv.mobile.app.navigation.model

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.amazon.imdb.tv.mobile.app.player.model.StartPlaybackProps
import com.fasterxml.jackson.annotation.JsonProperty

@SuppressLint("ParcelCreator")
data class NavigationProps(
    @JsonProperty("activityName")
    val activityName: String,
    @JsonProperty("startPlaybackProps")
    val startPlaybackProps: StartPlaybackProps?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(activityName)
        if (startPlaybackProps == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            startPlaybackProps.writeToParcel(out, flags)
        }
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<NavigationProps> {
            // The !! throws NullPointerException if the parcel holds a null string where
            // activityName is expected.
            override fun createFromParcel(parcel: Parcel) = NavigationProps(
                activityName = parcel.readString()!!,
                startPlaybackProps = if(parcel.readInt() == 0) {
                    null
                } else {
                    StartPlaybackProps.CREATOR.createFromParcel(parcel)
                }
            )

            override fun newArray(size: Int) = arrayOfNulls<NavigationProps>(size)
        }
    }
}
