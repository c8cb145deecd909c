/*
 * Maps Android telephony network type codes to coarse generation classes, each carrying a short
 * label, and parcels them by constant name. getClassByTelephonyManager chooses the type query
 * suited to the SDK level and passes the code to getClassByNetworkType. It falls back to UNKNOWN
 * on a null manager or a SecurityException.
 */
package com.amazon.avod.connectivity;

import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Indicates the mobile network class used such as 2G, 3G, 4G, etc.
 */
public enum MobileNetworkClass implements Parcelable {

    TWO_G("2G"),

    THREE_G("3G"),

    FOUR_G("4G"),

    UNKNOWN("Unknown"),

    /**
     * DetailedNetworkInfo stores NONE for every network type other than WAN, whatever class it was
     * given.
     */
    NONE("None");

    public static final Parcelable.Creator<MobileNetworkClass> CREATOR = new Parcelable.Creator<MobileNetworkClass>() {
        @Override
        public MobileNetworkClass createFromParcel(final Parcel in) {
            // Reads the constant name written by writeToParcel; valueOf throws
            // IllegalArgumentException for a name matching no constant.
            return MobileNetworkClass.valueOf(in.readString());
        }

        @Override
        public MobileNetworkClass[] newArray(final int size) {
            return new MobileNetworkClass[size];
        }
    };

    /**
     * Label appended in connection type strings, e.g. a mobile 3G network yields "MOBILE-3G" from
     * getConnectionType.
     */
    public final String shortName;

    private MobileNetworkClass(@Nonnull final String shortName) {
        this.shortName = shortName;
    }

    /**
     * Returns the the NetworkClass mapping for the given TelephonyManager networkType.
     *
     * @see android.telephony.TelephonyManager
     */
    public static MobileNetworkClass getClassByNetworkType(final int networkType) {
        // Any code not listed here, such as NETWORK_TYPE_UNKNOWN, falls through to UNKNOWN.
        switch (networkType) {
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return TWO_G;
        case TelephonyManager.NETWORK_TYPE_EHRPD:
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_UMTS:
            return THREE_G;
        case TelephonyManager.NETWORK_TYPE_LTE:
            return FOUR_G;
        default:
            return UNKNOWN;
        }
    }

    /**
     * Discovers the mobile network class for the given {@link TelephonyManager} using
     * TelephonyManager's networkType.
     */
    public static MobileNetworkClass getClassByTelephonyManager(@Nullable TelephonyManager telephonyManager) {
        if (telephonyManager == null) {
            return UNKNOWN;
        }

        try {
            // From Android N on, getDataNetworkType reports the network carrying data; older
            // releases only offer getNetworkType.
            final int telephonyNetworkType = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
                    ? telephonyManager.getDataNetworkType()
                    : telephonyManager.getNetworkType();
            return getClassByNetworkType(telephonyNetworkType);
        } catch (final SecurityException exception) {
            return UNKNOWN;
        }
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
