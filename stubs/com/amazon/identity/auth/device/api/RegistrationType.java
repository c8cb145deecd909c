// Stand-in for the sign-in service API (MAP), which the tree lacks and which needs the on-device
// identity component and the sign-in service. Plain: keeps the accounts it registers, on this device.
package com.amazon.identity.auth.device.api;

/** How an account is registered without UI. */
public enum RegistrationType {
    ANONYMOUS
}
