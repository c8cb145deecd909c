/*
 * Enum of three constants, each holding a fixed string in associationHandleValue; DE_AT's value
 * ends in _de.
 */
package com.amazon.imdb.tv.mobile.app.util;

public enum AssociationHandle {
    US("amzn_imdb_tv_mobile_us"),
    UK("amzn_imdb_tv_mobile_uk"),
    DE_AT("amzn_imdb_tv_mobile_de");

    public final String associationHandleValue;

    AssociationHandle(String associationHandleValue) {
        this.associationHandleValue = associationHandleValue;
    }
}
