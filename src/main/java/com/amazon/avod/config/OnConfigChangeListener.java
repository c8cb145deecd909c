/*
 * The callback takes no arguments, so a listener must read the new values itself.
 */
package com.amazon.avod.config;

/**
 * Told when the global config has been updated.
 */
public interface OnConfigChangeListener {
    void onConfigChanged();
}
