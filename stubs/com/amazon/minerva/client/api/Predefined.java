// Stand-in for the Fire OS system metrics client (com.amazon.minerva.client.api), which needs the
// platform metrics service: plain, keeps what it is given in memory.
package com.amazon.minerva.client.api;

/** Values the platform fills in. */
public enum Predefined {
    SOFTWARE_VERSION, SOFTWARE_VERSION_FINGERPRINT, OS_FILE_TAG, BUILD_TYPE, PLATFORM, MODEL, HARDWARE,
    COUNTRY_OF_RESIDENCE, DEVICE_TYPE, DEVICE_ID, CUSTOMER_ID, MARKETPLACE_ID, TIME_ZONE, OTA_GROUP_NAME,
    DEVICE_LANGUAGE
}
