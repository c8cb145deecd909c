// Stand-in for a part of the sign-in library (MAP) that the tree lacks.
package com.amazon.identity.mobi.common.utils;

/** The system clock, behind a seam. */
public class SystemWrapper {
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
