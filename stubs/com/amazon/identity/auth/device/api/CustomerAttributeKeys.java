// Stand-in for the sign-in service API (MAP), which the tree lacks and which needs the on-device
// identity component and the sign-in service. Plain: keeps the accounts it registers, on this device.
package com.amazon.identity.auth.device.api;

/** Customer attribute key names. */
public final class CustomerAttributeKeys {
    private CustomerAttributeKeys() {
    }

    public static String getUserNameKeyForPackage(String packageName) {
        return "com.amazon.dcp.sso.property.username." + packageName;
    }

    public static String getDsnKeyForPackage(String deviceType) {
        return "com.amazon.dcp.sso.token.device.deviceserialname." + deviceType;
    }
}
