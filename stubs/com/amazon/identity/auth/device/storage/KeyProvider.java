// Stand-in for a part of the sign-in library (MAP) that the tree lacks.
package com.amazon.identity.auth.device.storage;

/** Supplies the key local data is encrypted with. */
public abstract class KeyProvider {
    public abstract byte[] getKey();
}
