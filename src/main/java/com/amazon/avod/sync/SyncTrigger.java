package com.amazon.avod.sync;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.util.json.NamedEnum;

/**
 * Each trigger carries a single name string that serves as both the reported metric value and the
 * named-enum value. Names with a dotted prefix are intent actions; the rest are internal labels.
 */
public enum SyncTrigger implements NamedEnum, MetricParameter {
    /**
     * Intent requesting the first-time user experience.
     */
    START_FTUE("com.amazon.kindle.intent.START_FTUE"),
    /**
     * Remote backup / restore intent is fired when the device system's restoration process is underway.
     */
    RESTORE_CONTENT("com.amazon.backup.intent.RESTORE_CONTENT"),
    /**
     * Triggers from global sync intent.
     */
    GLOBAL_SYNC("com.amazon.intent.SYNC"),
    /**
     * Periodic sync.
     */
    PERIODIC_SYNC("periodic_sync"),
    /**
     * Periodic sync that runs on a delayed schedule.
     */
    DELAYED_PERIODIC_SYNC("delayed_periodic_sync"),
    /**
     * Trigger for application init.
     */
    STARTUP("application_startup"),
    /**
     * Fired when an account is added.
     */
    ACCOUNT_ADDED("com.amazon.dcp.sso.action.account.added"),
    /**
     * Fired when a secondary account is added.
     */
    SECONDARY_ACCOUNT_ADDED("com.amazon.dcp.sso.action.account.secondary.added"),
    /**
     * Fired when the CORPFM changes.
     */
    COR_PFM_CHANGED("com.amazon.dcp.sso.broadcast.CORPFMHasChanged"),
    /**
     * Fired when an account is removed.
     */
    ACCOUNT_REMOVED("com.amazon.dcp.sso.action.account.removed"),
    /**
     * Fired when a secondary account is removed.
     */
    SECONDARY_ACCOUNT_REMOVED("com.amazon.dcp.sso.action.secondary.account.removed"),
    /**
     * Downloads sync.
     */
    DOWNLOADS("downloads"),
    /**
     * Triggered because downloads need be synced immediately.
     */
    DOWNLOADS_FORCE_SYNC("downloads_force_sync"),
    /**
     * Triggers from the CMS on device.
     */
    CMS_SYNC("cms_sync"),
    /**
     * Internal sync trigger to purge the CMS Carousel for the current user.
     */
    CMS_PURGE_CAROUSEL_FOR_CURRENT_USER("cms_purge_carousel_for_current_user"),
    /**
     * Triggers from EVENT_SYNC.
     */
    EVENTS("event_sync"),
    LANGUAGE_CHANGE("language_change"),

    /**
     * Sync channels.
     */
    CHANNEL_SYNC("channel_sync"),

    /**
     * Blanket trigger for components who wish to only invoke sync of all entities
     */
    ALL("all");

    /**
     * Both toReportableString and getValue return this value unchanged, so renaming it changes the
     * metric dimension and the enum's named value together.
     */
    public final String mName;
    private SyncTrigger(final String name) {
        mName = name;
    }

    @Override
    public String toReportableString() {
        return mName;
    }

    @Override
    public String getValue() {
        return mName;
    }
}
