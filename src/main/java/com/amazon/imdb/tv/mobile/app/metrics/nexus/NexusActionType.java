package com.amazon.imdb.tv.mobile.app.metrics.nexus;

/** Defines string values representing NEXUS action type values. */
public enum NexusActionType
{
    /**
     * Each string is the constant name lowercased, for example CLICK_TO_PLAY gives
     * "click_to_play"; new constants follow that pattern.
     */
    IMPRESSION("impression"),
    CLICK_TO_PLAY("click_to_play"),
    CLICK_START_CONTENT("click_start_content"),
    AUTO_START_CONTENT("auto_start_content"),
    SIGN_IN_INITIATED("sign_in_initiated"),
    SIGN_IN_SUCCESS("sign_in_success"),
    SIGN_IN_CLICKED("sign_in_clicked"),
    SIGN_IN_FAILED("sign_in_failed"),
    SIGN_IN_CANCELLED("sign_in_cancelled"),
    CLICK("click"),
    SHARE_SUCCESS("share_success"),
    CLICK_TO_ACCEPT("click_to_accept"),
    CLICK_TO_DECLINE("click_to_decline"),
    ACCOUNT_DELETION_CLICKED("account_deletion_clicked"),
    ACCOUNT_DELETION_COMPLETE("account_deletion_complete");

    /**
     * This field, not name(), holds the string form. Renaming a constant leaves it unchanged.
     */
    public final String actionType;

    /**
     * Constructor requiring an explicit enum member action type value.
     *
     * @param actionType The string representation of the action type.
     */
    NexusActionType(String actionType)
    {
        this.actionType = actionType;
    }
}
