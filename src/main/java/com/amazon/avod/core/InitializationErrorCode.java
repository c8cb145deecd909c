package com.amazon.avod.core;

/**
 * Any class implementing this interface represents a set of initialization error codes, specific to
 * the DeviceService/application running on the client.
 */
public interface InitializationErrorCode {
    /**
     * An enum implementing this interface gets this method from Enum.name() with no extra code.
     */
    String name();
}
