// Stand-in for a part of the sign-in library (MAP) that the tree lacks.
package com.amazon.identity.auth.device.utils;

/** A value that can copy itself with all it holds. */
public interface DeepCopyable {
    DeepCopyable duplicate();
}
