/*
 * Read side of a fetched or stored configuration: the configuration itself and the id it belongs
 * to.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration.internal.model;

import com.amazonaws.mobileconnectors.remoteconfiguration.Configuration;

/** A configuration with where it came from. */
public interface RemoteConfiguration {
    Configuration getConfiguration();

    String getAppConfigurationId();
}
