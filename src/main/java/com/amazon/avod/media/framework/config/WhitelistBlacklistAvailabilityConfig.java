package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigurationValue;

import android.os.Build;

import com.google.common.base.Preconditions;

import java.util.Set;

/**
 * Class which determines availability of any given feature or subsystem for a
 * given devices using manufacturer and model.
 *
 * Devices may be black or white listed based on the model name or Manufacturer name.  Either one
 * or both may be specified for each config, with the semicolon separated whitelist / blacklist.
 *
 * Please note that if a device is explicitly whitelisted / blacklisted, any future
 * decisions to "switch" default behavior will not matter for the subsystem / feature in question.
 *
 * Priority within this class is by the list each configuration, eg if a manufacturer appears in BOTH a modelBlacklist
 *   and a manufacturerWhitelist, it is treated as blacklisted, as modelBlacklist takes priority.
 */
public class WhitelistBlacklistAvailabilityConfig extends MediaConfigBase {

    /**
     * Also the key of the default-availability value, and the base of the four list keys.
     */
    public final String mPrefix;
    
    private final ConfigurationValue<Boolean> mDeviceTypeDefaultAvailability;
    private final ConfigurationValue<Set<String>> mModelBlacklist;
    private final ConfigurationValue<Set<String>> mModelWhitelist;
    private final ConfigurationValue<Set<String>> mManufacturerBlacklist;
    private final ConfigurationValue<Set<String>> mManufacturerWhitelist;

    /** Enum for clarity with result handling  */
    public enum ListingResult {
        WHITE_LISTED,
        BLACK_LISTED,
        NOT_LISTED
    }

    /**
     * Creates a simple instance of this class, whose values are dictated solely by remote config.
     *
     * @param prefix The prefix to use for all the whitelist/blacklist configurations.
     * @param deviceTypeDefaultAvailability The default availability when the device
     * doesn't show up in either white or black list.
     */
    public WhitelistBlacklistAvailabilityConfig(final String prefix, final boolean deviceTypeDefaultAvailability) {
        // A null prefix throws here, before any config value is created.
        mPrefix = Preconditions.checkNotNull(prefix, "prefix");
        this.mModelBlacklist = newSemicolonDelimitedStringSetConfigurationValue(prefix + "_modelBlacklist", new String[0]);
        this.mModelWhitelist = newSemicolonDelimitedStringSetConfigurationValue(prefix + "_modelWhitelist", new String[0]);
        this.mManufacturerBlacklist = newSemicolonDelimitedStringSetConfigurationValue(prefix + "_manufacturerBlacklist", new String[0]);
        this.mManufacturerWhitelist = newSemicolonDelimitedStringSetConfigurationValue(prefix + "_manufacturerWhitelist", new String[0]);
        // The default availability uses the bare prefix as its key, with no suffix. The four lists
        // default to empty sets.
        this.mDeviceTypeDefaultAvailability = newBooleanConfigValue(prefix, deviceTypeDefaultAvailability);
    }

    /** Simple case insensitive check by .equals on contents */
    public static boolean fuzzyContains(final ConfigurationValue<Set<String>> list, final String value) {
        // Only the configured entries are trimmed, not the value, and the comparison ignores case.
        // An empty list returns false, and a null value throws.
        for (final String entry : list.getValue()) {
            if (value.equalsIgnoreCase(entry.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Checks the various blacklists/whitelists for device availability */
    public static ListingResult isWhiteOrBlackListed(final ConfigurationValue<Set<String>> modelBlacklist,
                                              final ConfigurationValue<Set<String>> modelWhitelist,
                                              final ConfigurationValue<Set<String>> manufacturerBlacklist,
                                              final ConfigurationValue<Set<String>> manufacturerWhitelist) {
        /*
          This determines availability of features/subsystems based on the Manufacturer/ Model strings present
          on the device.  We'll check these both separately as we look from most-specific to least-specific.  We'll check
          if the string equals (ignoring case) any entry within the configured lists.

         Check mModelBlacklist/mModelWhiteList --> mManufacturerBlacklist/mManufacturerWhitelist

         See this class' docs for a note on precedence of these lists.
         */
        final String deviceManufacturer = Build.MANUFACTURER;
        // Model list entries must be written as "manufacturer model" with one space, e.g. "Acme
        // X1". A bare model name never matches.
        final String modelAndManufacturer = deviceManufacturer + " " + Build.MODEL;
        // Order matters. Model lists are checked before manufacturer lists, so a model whitelist
        // entry beats a manufacturer blacklist entry. At each level the blacklist is checked
        // before the whitelist.
        if (fuzzyContains(modelBlacklist, modelAndManufacturer)) {
            return ListingResult.BLACK_LISTED;
        }
        if (fuzzyContains(modelWhitelist, modelAndManufacturer)) {
            return ListingResult.WHITE_LISTED;
        }
        if (fuzzyContains(manufacturerBlacklist, deviceManufacturer)) {
            return ListingResult.BLACK_LISTED;
        }
        if (fuzzyContains(manufacturerWhitelist, deviceManufacturer)) {
            return ListingResult.WHITE_LISTED;
        }
        return ListingResult.NOT_LISTED;
    }

    /** Returns whether a devices is whitelisted/blacklisted, and uses the device type default if not. */
    public boolean isAvailableForDevice() {
        // The lists are read through getValue on every call, not cached in this instance.
        final ListingResult listingResult =
                isWhiteOrBlackListed(mModelBlacklist, mModelWhitelist, mManufacturerBlacklist, mManufacturerWhitelist);
        if (listingResult == ListingResult.BLACK_LISTED) {
            return false;
        }
        if (listingResult == ListingResult.WHITE_LISTED) {
            return true;
        }
        // Only NOT_LISTED reaches this point, and it falls back to the remotely configured
        // default.
        if (mDeviceTypeDefaultAvailability.getValue()) {
            return true;
        }
        return false;
    }
}
