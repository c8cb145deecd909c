/*
 * Collects name and value string pairs, one call at a time.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration;

/** The attributes of the device and app that the service picks a configuration by. */
public interface Attributes {
    void addAttribute(String name, String value);
}
