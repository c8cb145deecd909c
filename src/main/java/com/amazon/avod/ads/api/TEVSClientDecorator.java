/*
 * Immutable holder of three viewer values, stored as given without null checks.
 */
package com.amazon.avod.ads.api;

/**
 * The viewer values added to live tracking requests: advertising id, opt-out setting and
 * consumption id.
 */
public class TEVSClientDecorator {
    public final String mAdvertisingId;
    /**
     * Carried as a separate flag next to the advertising id; the id is stored even when this is
     * true.
     */
    public final boolean mUserOptOutSetting;
    public final String mConsumptionId;

    public TEVSClientDecorator(final String advertisingId, final boolean userOptOutSetting, final String consumptionId) {
        mAdvertisingId = advertisingId;
        mUserOptOutSetting = userOptOutSetting;
        mConsumptionId = consumptionId;
    }
}
