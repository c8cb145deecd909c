/*
 * Two-valued access level of a network, reported to metrics and parcelled by constant name;
 * DetailedNetworkInfo forces NO_CONNECTION whenever it holds NO_ACCESS.
 */
package com.amazon.avod.connectivity;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.metrics.pmet.MetricParameter;

/**
 * Indicates the access level the network has.
 */
public enum NetworkState implements Parcelable, MetricParameter {

    /**
     * Full Internet access to the network.
     */
    FULL_ACCESS,

    /**
     * No Internet access to the network.
     */
    NO_ACCESS;

    public static final Parcelable.Creator<NetworkState> CREATOR = new Parcelable.Creator<NetworkState>() {
        @Override
        public NetworkState createFromParcel(final Parcel in) {
            // Expects the name written by writeToParcel; an unknown string makes valueOf throw
            // IllegalArgumentException.
            return NetworkState.valueOf(in.readString());
        }

        @Override
        public NetworkState[] newArray(final int size) {
            return new NetworkState[size];
        }
    };

    @Override
    public String toReportableString() {
        // Metric reports use the constant name, e.g. "FULL_ACCESS".
        return name();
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
