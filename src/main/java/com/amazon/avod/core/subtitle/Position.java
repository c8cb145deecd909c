/*
 * Two-valued placement, before or after, with no attribute string attached.
 */
package com.amazon.avod.core.subtitle;

public enum Position {
    BEFORE,
    AFTER;
}
