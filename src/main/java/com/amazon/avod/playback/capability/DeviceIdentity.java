/*
 * Read-only view of device and app facts that an implementor fills in during start-up.
 * isAmazonDevice and isThirdParty are separate answers, and only the Kids Edition check has a
 * default. Callers block on waitOnInitialized before reading.
 */
package com.amazon.avod.playback.capability;

/**
 * Who the device and the app are, as reported to services and in playback reports. The getters
 * may be read only after {@link #waitOnInitialized()} returns.
 */
public interface DeviceIdentity {

    String getDeviceId();

    String getDeviceTypeId();

    boolean isAmazonDevice();

    boolean isThirdParty();

    /**
     * @return whether this is a Kids Edition device; only device makers that sell one say so
     */
    default boolean isKidsEditionDevice() {
        return false;
    }

    String getAppPackageName();

    String getAppVersionName();

    int getAppMajorVersion();

    /**
     * Blocks until the identity has been read.
     */
    void waitOnInitialized();
}
