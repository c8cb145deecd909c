package com.amazon.avod.cache;

import com.amazon.avod.util.json.NamedEnum;
import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;

/**
 * This enumeration represents the different events that can trigger a cache to expire or refresh.
 */
public enum TriggerableExpiryEvent implements NamedEnum {
    // A direct manual force sync operation.
    FORCE_SYNC("ForceSync", 1 << 0, false),

    // When parental controls changed.
    PARENTAL_CONTROLS_CHANGE("ParentalControlsChange", 1 << 1, false),

    // When the language changed.
    LANGUAGE_CHANGE("LanguageChange", 1 << 2, false),

    // On user signup.
    SIGNUP("Signup", 1 << 3, false),

    // On user purchase.
    PURCHASE("Purchase", 1 << 4, false),

    // On watchlist update.
    WATCHLIST_UPDATE("WatchlistUpdate", 1 << 5, true),
    // Same as above, but for remove.
    LIST_REMOVE("ListRemove", 1 << 7, true),

    // When the user plays a piece of content.
    PLAYBACK("Playback", 1 << 8, true),

    // When a download is complete.
    DOWNLOAD("Download", 1 << 9, false),

    VIDEO_WIZARD_UPDATE("VideoWizardUpdate", 1 << 10, true),

    // On change of country
    CURRENT_COUNTRY_CHANGED("CurrentCountryChanged", 1 << 11, false),
    //On change of CoR to another Region
    VIDEO_COUNTRY_OF_RECORD_CHANGED("VideoCountryOfRecordChanged", 1 << 12, false),

    AV_MARKETPLACE_CHANGED("AvMarketplaceChanged", 1 << 13, false),
    // On user signin after signing into an unknown user
    NEW_USER_ACQUIRED("NewUserAcquired", 1 << 14, false),
    // On fetching fresh app startup config
    REFRESH_APP_STARTUP_CONFIG("RefreshAppStartupConfig", 1 << 15, false),

    LOCATION_REQUIRED("LocationRequired", 1 << 16, false),
    LOCATION_KNOWN("LocationKnown", 1 << 17, false),
    // When user manually invokes "Clear cached Data"
    CLEAR_CACHED_DATA("ClearCachedData", 1 << 18, false),

    // Pull to refresh on watchlist page
    PULL_TO_REFRESH_WATCHLIST_PAGE("PullToRefreshWatchlistPage", 1 << 19, true),

    // Pull to refresh on library page
    PULL_TO_REFRESH_LIBRARY_PAGE("PullToRefreshLibraryPage", 1 << 20, true),

    MFA_FIXUP_INITIATED("MFAFixupInitiated", 1 << 21, false),

    /**
     * Default value used when deserializing an unknown event.
     */
    @JsonEnumDefaultValue
    UNDEFINED("Undefined", 0, false);

    /**
     * getValue returns mName, for example "ForceSync" for FORCE_SYNC rather than the constant
     * name, so these strings must stay stable.
     */
    public final String mName;
    /**
     * True only for WATCHLIST_UPDATE, LIST_REMOVE, PLAYBACK, VIDEO_WIZARD_UPDATE and the two
     * pull-to-refresh events.
     */
    public final boolean mIsScopedToProfile;

    @Override
    public String getValue() {
        return mName;
    }

    /**
     * The priority arguments run from 1 << 0 to 1 << 21, with bit 6 skipped between
     * WATCHLIST_UPDATE and LIST_REMOVE. Each defined event gets its own single bit, and UNDEFINED
     * gets 0.
     */
    TriggerableExpiryEvent(String name, long priority, boolean isScopedToProfile) {
        mName = name;
        mIsScopedToProfile = isScopedToProfile;
    }


}
