package com.amazonaws.mobileconnectors.remoteconfiguration.exceptions;

/** No configuration is stored for an app configuration id. */
public class ConfigurationNotFoundException extends Exception {
    public ConfigurationNotFoundException(final String message) {
        super(message);
    }
}
