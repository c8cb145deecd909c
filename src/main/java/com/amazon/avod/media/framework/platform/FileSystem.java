package com.amazon.avod.media.framework.platform;

import java.io.File;

/**
 * Abstract file system interface.
 */
public interface FileSystem {
    /**
     * Query the available disk space in bytes.
     */
    long getRemainingDiskSpaceInBytes();
    
    /**
     * Request the reservation of a certain number of bytes. This implies a successful request means
     * the request number of bytes is now consistently available. Unsuccessful requests imply only
     * that that there was not sufficient space available at the moment. The OS may make additional
     * space available again in the future (e.g. due to something else exiting or terminating).
     *
     * @param requestedBytes The number of bytes requested.
     * @return true if there were sufficient bytes available, or false otherwise. If there were
     *      sufficient bytes, the requested number of bytes are now reserved and cannot be allocated
     *      by any other requests.
     */
    boolean requestStorage(long requestedBytes, File requestingDirectory);

    /**
     * Returns the device global (encrypted) Instant On directory.
     * @return the global Instant On shared file directory, null if the local device doesn't support secure downloads.
     */
    File getGlobalSharedFileDir();

    /**
     * Returns the absolute path to the application specific files directory on the filesystem.
     * @return The directory or <code>null</code> if no directory could be created.
     */
    File getFilesDir();

    /**
     * Returns the path of the directory to store the license storage.
     * @return The directory or <code>null</code> if no directory could be created.
     */
    File getLicenseStoreRootDir();


    /**
     * Get remaining bytes from a given file directory.
     */
    long getRemainingDiskSpaceInBytes(File fileDir);
}
