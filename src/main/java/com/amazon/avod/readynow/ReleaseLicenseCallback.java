/*
 * Callback type passed to license-release calls; it declares no methods.
 */
package com.amazon.avod.readynow;

public interface ReleaseLicenseCallback {
}
