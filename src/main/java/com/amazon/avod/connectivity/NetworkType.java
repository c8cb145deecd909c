package com.amazon.avod.connectivity;

import android.net.ConnectivityManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Many of the network constants will be represented by
 * {@link android.net.ConnectivityManager}, but this state replaces the operating system's network
 * management with a single enumeration state.
 */
public enum NetworkType implements Parcelable {

    NO_CONNECTION,
    WIFI,
    WAN,
    ETHERNET,

    /**
     * Any {@link android.net.ConnectivityManager} network type which is not mapped in
     * {@link #NETWORK_TYPE_MAP}.
     */
    OTHER;

    /**
     * Keys are ConnectivityManager type constants. The map is filled in the static block below,
     * which runs after the enum constants exist.
     */
    public static final Map<Integer,NetworkType> NETWORK_TYPE_MAP = new HashMap<>();

    public static final Parcelable.Creator<NetworkType> CREATOR = new Parcelable.Creator<NetworkType>() {
        @Override
        public NetworkType createFromParcel(final Parcel in) {
            // Unparcels by constant name. Renaming a constant makes valueOf throw
            // IllegalArgumentException for parcels written with the old name.
            return NetworkType.valueOf(in.readString());
        }

        @Override
        public NetworkType[] newArray(final int size) {
            return new NetworkType[size];
        }
    };

    static {
        // Only these three types are mapped; a refresh reports every other active type as OTHER.
        NETWORK_TYPE_MAP.put(ConnectivityManager.TYPE_WIFI, WIFI);
        NETWORK_TYPE_MAP.put(ConnectivityManager.TYPE_MOBILE, WAN);
        NETWORK_TYPE_MAP.put(ConnectivityManager.TYPE_ETHERNET, ETHERNET);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(name());
    }
}
