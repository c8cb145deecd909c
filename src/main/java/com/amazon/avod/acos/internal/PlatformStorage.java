/*
 * Abstracts the app's three storage roots: general, shared and downloads.
 */
package com.amazon.avod.acos.internal;

import java.io.File;

/**
 * The app's storage folders on the device.
 */
public interface PlatformStorage {
    File getGeneralFileDir();

    File getGlobalFileDir();

    File getInternalDownloadDir();
}
