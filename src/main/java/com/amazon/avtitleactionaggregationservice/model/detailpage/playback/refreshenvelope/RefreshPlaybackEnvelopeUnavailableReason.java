package com.amazon.avtitleactionaggregationservice.model.detailpage.playback.refreshenvelope;

import com.amazon.avod.util.json.NamedEnum;

/**
 * The reason why requested refresh is unavailable.
 */
public enum RefreshPlaybackEnvelopeUnavailableReason implements NamedEnum
{

    /**
     * Unknown reason.
     */
    UNKNOWN_REASON("UNKNOWN_REASON"),
    /**
     * The customer's entitlement to this asset has changed.
     */
    CUSTOMER_ENTITLEMENT_CHANGED("CUSTOMER_ENTITLEMENT_CHANGED"),
    /**
     * Customer is not entitled to access the title.
     */
    CUSTOMER_NOT_ENTITLED("CUSTOMER_NOT_ENTITLED");

    /**
     * The string getValue reports for each constant. It is stored separately, so renaming a
     * constant leaves this string unchanged.
     */
    public final String strValue;

    private RefreshPlaybackEnvelopeUnavailableReason(final String strValue)
    {
        this.strValue = strValue;
    }

    @Override
    public String getValue()
    {
        return strValue;
    }
}
