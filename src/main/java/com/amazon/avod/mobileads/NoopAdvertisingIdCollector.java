package com.amazon.avod.mobileads;

/**
 * A no-op advertiser for collecting Advertising Ids
 */
public class NoopAdvertisingIdCollector implements AdvertisingIdCollector {
    private static final String DEFAULT_AD_ID = "DefaultAdId";
    /**
     * One shared instance reported as opted out. Both fields are final, so every caller gets the
     * same fixed id and flag.
     */
    public static final AdvertisingInfo DEFAULT_AD_INFO = new AdvertisingInfo(DEFAULT_AD_ID, true);

    /**
     * Returns the advertising info. This is can return a fallback default value for platforms that do not
     * support AndroidAdvertisingId.
     *
     * @param timeout       This field is unused for no-op.
     * @param useStaleData  This field is unused for no-op.
     * @return A non-null instance of AdvertisingInfo.
     */
    @Override
    public AdvertisingInfo get(final long timeout, final boolean useStaleData) {
        return DEFAULT_AD_INFO;
    }
}
