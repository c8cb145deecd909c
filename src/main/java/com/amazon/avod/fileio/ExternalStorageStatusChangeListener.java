/*
 * The receiver calls exactly one of these on each listener for each broadcast.
 */
package com.amazon.avod.fileio;

/**
 * Told when external storage (an SD card) is mounted or unmounted.
 */
public interface ExternalStorageStatusChangeListener {
    void onExternalStorageMounted();

    void onExternalStorageUnmounted();
}
