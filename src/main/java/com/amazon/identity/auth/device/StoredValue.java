/*
 * Pairs a read value with a flag telling whether it is valid.
 */
package com.amazon.identity.auth.device;

public class StoredValue {
    public final String value;
    public final boolean valid;

    public StoredValue(String value, boolean valid) {
        this.value = value;
        this.valid = valid;
    }
}
