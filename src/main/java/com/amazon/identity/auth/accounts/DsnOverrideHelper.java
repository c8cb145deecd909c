/*
 * Records per-device-type DSN overrides in device storage and tracks which device types have one.
 * storeDsnOverride writes only when the DSN is non-empty and the OverrideDeviceAttributes feature
 * is on. It then adds the device type to a ";"-joined set, and getOverridingDeviceTypes reads that
 * set back for an account.
 */
package com.amazon.identity.auth.accounts;

import android.text.TextUtils;

import com.amazon.identity.auth.device.api.CustomerAttributeKeys;
import com.amazon.identity.auth.device.features.Feature;
import com.amazon.identity.auth.device.features.FeatureChecker;
import com.amazon.identity.auth.device.storage.DataStorage;
import com.amazon.identity.auth.device.storage.DataStorageHelper;
import com.amazon.identity.auth.device.utils.StringUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class DsnOverrideHelper {
    /**
     * A null or empty DSN returns false at once, without asking the feature checker.
     */
    public static boolean isDsnOverrideAllowed(String dsn, FeatureChecker features) {
        return !TextUtils.isEmpty(dsn)
                && features.isEnabled(Feature.OverrideDeviceAttributes);
    }

    public static void storeDsnOverride(DataStorageHelper dataStorageHelper, String dsn,
            String deviceType, FeatureChecker features) {
        if (isDsnOverrideAllowed(dsn, features)) {
            // The attribute key comes from the device type, so each device type keeps its own DSN,
            // and a later call overwrites it.
            dataStorageHelper.putDeviceAttribute(
                    CustomerAttributeKeys.getDsnKeyForPackage(deviceType),
                    dsn);
            addOverridingDeviceType(dataStorageHelper, deviceType);
        }
    }

    // Device types are kept as one ";"-separated value.
    private static synchronized void addOverridingDeviceType(DataStorageHelper dataStorageHelper,
            String deviceType) {
        // A read-modify-write of the stored set; the class lock keeps concurrent adds through this
        // method from losing entries, and adding an existing type leaves the set unchanged.
        Set<String> overridingDeviceTypes = StringUtil.splitToSet(
                dataStorageHelper.getValue("overriding_dsn_child_device_types_key"), ";");
        overridingDeviceTypes.add(deviceType);
        String deviceTypesString = StringUtil.join(";", overridingDeviceTypes);

        dataStorageHelper.putValue("overriding_dsn_child_device_types_key", deviceTypesString);
    }

    public static synchronized Collection<String> getOverridingDeviceTypes(
            String accountName, DataStorage dataStorage) {
        String serializedDeviceTypes = dataStorage.getValueForAccount(accountName,
                "overriding_dsn_child_device_types_key");
        // A missing or empty value gives a new empty set rather than null.
        if (!TextUtils.isEmpty(serializedDeviceTypes)) {
            return StringUtil.splitToSet(serializedDeviceTypes, ";");
        }
        return new HashSet<>();
    }
}
