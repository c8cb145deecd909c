/*
 * Tracks per-file state by file name. Add registers a file with its bitrate and size, the lookups
 * read it back, and save persists it.
 */
package com.amazon.avod.content.smoothstream.storage.singlefile;

import java.io.IOException;
import java.util.Set;

/**
 * The download state of each media file of a single-file download, kept on disk.
 */
public interface DownloadContentStatus {
    /**
     * Keys the new entry by fileName, the same key that getMediaFileStatus takes.
     */
    MediaFileStatus addMediaFileStatus(String fileName, int bitrate, long fileSize);

    Set<String> getFileNames();

    /**
     * @return the status of the file, or null when it is not known
     */
    MediaFileStatus getMediaFileStatus(String fileName);

    /**
     * Writes the status to disk.
     */
    void save() throws IOException;
}
