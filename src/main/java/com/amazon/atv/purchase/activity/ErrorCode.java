package com.amazon.atv.purchase.activity;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Error code of an activity response
 *
 * This can be used to take further actions on non OK responses.
 */
public enum ErrorCode implements NamedEnum {
    /**
     * getValue returns these dotted strings, which differ from the constant names, so comparisons
     * against the wire value must use getValue, never name().
     */
    CDPDuplicatePurchase("CDP.Purchase.DuplicateOrder"),
    CDPGeoCheckFailure("CDP.Purchase.InvalidGeoCreditCard"),
    CDPInternal("CDP.Internal"),
    CDPIncorrectPin("CDP.Purchase.IncorrectPin"),
    CDPNoAddress("CDP.Purchase.InvalidAccountSettings.NoDefaultBillingAddress"),
    CDPNoPaymentInstrument("CDP.Purchase.InvalidAccountSettings.NoDefaultCC"),
    CDPNotBuyable("CDP.Purchase.AsinNotBuyable"),
    CDPNoEmail("CDP.Purchase.InvalidAccountSettings.NoDefaultEmail")
    ;

    public final String strValue;

    ErrorCode(String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
