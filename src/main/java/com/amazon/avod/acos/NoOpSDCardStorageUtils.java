/*
 * Reports that there is no SD card slot. The mount callback does nothing and every path lookup
 * returns an absent Optional, so callers must handle having no external path at all.
 */
package com.amazon.avod.acos;

import com.google.common.base.Optional;

import java.io.File;

/**
 * Implementation of {@link SecondaryStorageUtils} that returns {@link Optional#absent()} for all
 * retrieval calls.
 */
public class NoOpSDCardStorageUtils implements SecondaryStorageUtils {

    @Override
    public void onSDCardMounted() {
        //intentionally blank for no-op
    }

    @Override
    public boolean isSDCardSlotPresent() {
        // False here means callers should not expect any of the path lookups below to give a file.
        return false;
    }

    @Override
    public Optional<File> getExternalStoragePath() {
        return Optional.absent();
    }


    /**
     * Even the writable-only lookup gives absent and never returns a path.
     */
    @Override
    public Optional<File> getExternalStoragePathIfWritable() {
        return Optional.absent();
    }

    @Override
    public Optional<File> getExternalPathForUserDownload() {
        return Optional.absent();
    }

    @Override
    public Optional<File> getExternalPathForPlaybackDownload() {
        return Optional.absent();
    }
}
