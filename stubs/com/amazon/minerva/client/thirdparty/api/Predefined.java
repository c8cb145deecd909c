// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.thirdparty.api;

/** Values the client fills in itself when the event is sent. */
public enum Predefined {
    SOFTWARE_VERSION, SOFTWARE_VERSION_FINGERPRINT, OS_FILE_TAG, BUILD_TYPE, PLATFORM, MODEL, HARDWARE,
    COUNTRY_OF_RESIDENCE, DEVICE_TYPE, DEVICE_ID, CUSTOMER_ID, MARKETPLACE_ID, TIME_ZONE, OTA_GROUP_NAME,
    DEVICE_LANGUAGE
}
