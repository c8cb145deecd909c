package com.amazon.avod.content.smoothstream.storage.singlefile;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;

import java.io.File;

/**
 * Utilities to create path, filenames and more in the context of using a {@link SingleFileContentStore}
 */
public class SingleFileStoreUtils {
    /**
     * @param storagePath the root of the content (where the content is for a given title)
     * @return the location of the file describing the download content of a given title
     */
    public static String buildDownloadStatusFilePath(final File storagePath) {
        // One status file per title, stored in the same directory as that title's media files.
        return new StringBuilder(storagePath.getAbsolutePath()).append(File.separator).append("download_status.json").toString();
    }

    /**
     * @param storagePath the root of the content (where the content is for a given title)
     * @param mediaFilename the file name of the media file
     * @return the full path to the file containing a given media
     */
    public static String buildMediaFilePath(final File storagePath, final String mediaFilename) {
        return new StringBuilder(storagePath.getAbsolutePath()).append(File.separator).append(mediaFilename).toString();
    }

    /**
     * @param url of the fragment
     * @return the filename of the media file containing this fragment
     */
    public static String getFileNameFromSSU(final SmoothStreamingURI url) {
        // Every video quality maps to the same "video.mp4", so a title holds only one video
        // bitrate. Audio gets one file per audio track ID.
        if (url.isVideo()) {
            return "video.mp4";
        }
        return "audio_" + url.mStream.getAudioTrackId() + ".mp4";
    }
}
