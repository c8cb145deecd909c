package com.amazon.avod.connectivity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Used to represent the state of the network. See the {@link NetworkType} and {@link NetworkState}
 * and {@link MobileNetworkClass} classes to understand all possible enumeration states.
 */
public class DetailedNetworkInfo implements Parcelable {

    public static final Parcelable.Creator<DetailedNetworkInfo> CREATOR =
            new Parcelable.Creator<DetailedNetworkInfo>() {
                @Override
                public DetailedNetworkInfo createFromParcel(final Parcel in) {
                    return new DetailedNetworkInfo(in);
                }

                @Override
                public DetailedNetworkInfo[] newArray(final int size) {
                    return new DetailedNetworkInfo[size];
                }
            };

    /**
     * The type of the network. A network with {@link NetworkState#NO_ACCESS} is always reported
     * as {@link NetworkType#NO_CONNECTION}.
     */
    public final NetworkType mNetworkType;

    /**
     * The class of the mobile network.
     */
    public final MobileNetworkClass mMobileNetworkClass;

    /**
     * Indicates what kind of access the network has (see {@link NetworkState}).
     */
    public final NetworkState mNetworkState;

    /**
     * Provides network type specific information provided by
     * {@link android.net.NetworkInfo#getExtraInfo()}.
     */
    public final String mExtraInfo;

    public DetailedNetworkInfo(@Nonnull final NetworkType networkType,
                               @Nonnull final MobileNetworkClass mobileNetworkClass,
                               @Nonnull final NetworkState networkState,
                               @Nullable final String extraInfo) {
        Preconditions.checkNotNull(networkType, "networkType");
        Preconditions.checkNotNull(mobileNetworkClass, "mobileNetworkClass");
        // Only the state is stored as given; type, extra info and mobile class are normalized from
        // it below.
        mNetworkState = Preconditions.checkNotNull(networkState, "networkState");

        // Two disconnected snapshots always compare equal, whatever type or extra info was
        // reported, so they never count as a change.
        switch (mNetworkState) {
        case NO_ACCESS:
            // without network access the info is always reported as NO_CONNECTION with no extra info
            mNetworkType = NetworkType.NO_CONNECTION;
            mExtraInfo = "";
            break;
        default:
            mNetworkType = networkType;
            // A null extra info becomes empty, so equals and hashCode never dereference null.
            mExtraInfo = extraInfo != null ? extraInfo : "";
            break;
        }

        // Runs after the state switch, so it sees the normalized type. Only WAN keeps its mobile
        // class; every other type, including any NO_ACCESS info, gets NONE.
        switch (mNetworkType) {
        case WAN:
            mMobileNetworkClass = mobileNetworkClass;
            break;
        default:
            this.mMobileNetworkClass = MobileNetworkClass.NONE;
        }
    }

    /**
     * Reads the fields in the order writeToParcel writes them, with no normalization. Changing the
     * order on either side breaks unparceling.
     */
    DetailedNetworkInfo(@Nonnull final Parcel parcel) {
        mNetworkType = parcel.readParcelable(NetworkType.class.getClassLoader());
        mMobileNetworkClass =
                parcel.readParcelable(MobileNetworkClass.class.getClassLoader());
        mNetworkState = parcel.readParcelable(NetworkState.class.getClassLoader());
        mExtraInfo = parcel.readString();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof DetailedNetworkInfo)) {
            return false;
        }

        final DetailedNetworkInfo other = (DetailedNetworkInfo) obj;
        // All four fields take part. The manager relies on this to decide whether a refresh is a
        // transition.
        return (mNetworkType.equals(other.mNetworkType)
                && mMobileNetworkClass.equals(other.mMobileNetworkClass)
                && mNetworkState.equals(other.mNetworkState)
                && mExtraInfo.equals(other.mExtraInfo));
    }

    /**
     * Whether this is a Wi-Fi network with full network access.
     */
    public boolean hasWifiConnection() {
        return mNetworkType == NetworkType.WIFI && hasFullNetworkAccess();
    }

    /**
     * Only the state is consulted; the type plays no part.
     */
    public boolean hasFullNetworkAccess() {
        return mNetworkState == NetworkState.FULL_ACCESS;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields as equals, keeping the two consistent.
        return Arrays.hashCode(new Object[] {mNetworkType, mMobileNetworkClass, mNetworkState,
                mExtraInfo});
    }

    @Override
    public String toString() {
        // Extra info appears only as its hash code, so its text is never part of the string.
        return String.format(Locale.US, "DetailedNetworkInfo[type=%s, class=%s, state=%s, "
                        + "extra=%s]", mNetworkType, mMobileNetworkClass, mNetworkState,
                mExtraInfo.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(mNetworkType, flags);
        dest.writeParcelable(mMobileNetworkClass, flags);
        dest.writeParcelable(mNetworkState, flags);
        dest.writeString(mExtraInfo);
    }
}
