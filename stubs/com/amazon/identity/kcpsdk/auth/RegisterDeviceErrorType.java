// Stand-in for a part of the sign-in library (MAP) that the tree lacks.
package com.amazon.identity.kcpsdk.auth;

/** Why device registration failed. */
public enum RegisterDeviceErrorType {
    REGISTER_FAILED,
    NETWORK_FAILURE,
    AUTHENTICATION_FAILED
}
