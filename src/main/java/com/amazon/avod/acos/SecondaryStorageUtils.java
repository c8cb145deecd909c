/*
 * Describes SD card storage: a slot check, a mount hook, and card folders for downloads and
 * general use, each an Optional that is absent when unavailable.
 */
package com.amazon.avod.acos;

import com.google.common.base.Optional;

import java.io.File;

/**
 * Paths on secondary (SD card) storage; absent where there is none.
 */
public interface SecondaryStorageUtils {
    void onSDCardMounted();

    boolean isSDCardSlotPresent();

    Optional<File> getExternalStoragePath();

    Optional<File> getExternalStoragePathIfWritable();

    Optional<File> getExternalPathForUserDownload();

    Optional<File> getExternalPathForPlaybackDownload();
}
