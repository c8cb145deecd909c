package com.amazon.avod.mobileads;

import com.google.common.base.Preconditions;

/**
 * An interface to collect advertising info for device.
 */
public interface AdvertisingIdCollector {

    /**
     * Returns the advertising info. This is can return a fallback default value for platforms that do not
     * support AndroidAdvertisingId.
     *
     * @return  A non-null instance of AdvertisingInfo.
     */
    AdvertisingInfo get(long timeout, boolean useStaleData);

    /**
     * A wrapper for Android advertising info
     */
    class AdvertisingInfo {
        public final String mAdId;
        public final boolean mIsOptOut;

        /**
         * isOptOut is a boxed Boolean assigned to a primitive field, so a null value throws
         * NullPointerException on unboxing. adId must also be non-null.
         */
        public AdvertisingInfo(final String adId, final Boolean isOptOut) {
            mAdId = Preconditions.checkNotNull(adId, "adId");
            // TODO: Do we ever expect this to be nullable?
            mIsOptOut = isOptOut;
        }
    }
}
