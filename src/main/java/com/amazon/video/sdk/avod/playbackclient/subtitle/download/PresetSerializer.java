/*
 * Gathers the subtitle config, storage helper and shared Jackson mapper from their singletons,
 * creates a new icon downloader, and fails fast if any of them is null. The nested downloader
 * fetches a preset's icon URL and writes the bytes to a file in the given directory, named by the
 * preset's normalized icon filename.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.download;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleConfig;
import com.amazon.avod.util.DLog;
import com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitlePreset;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Holds the dependencies for serializing {@link SubtitlePreset}s and
 * downloads the custom icon image of a preset to disk.
 */
public class PresetSerializer {

    public final SubtitleConfig mSubtitleConfig;
    public final StorageHelper mStorageHelper;
    public final PresetIconDownloader mIconDownloader;
    public final ObjectMapper mObjectMapper;

    /**
     * Singletons are read once here; if a holder is still null, checkNotNull throws a
     * NullPointerException naming the missing field.
     */
    public PresetSerializer() {
        SubtitleConfig subtitleConfig = SubtitleConfig.SingletonHolder.sInstance;
        StorageHelper storageHelper = StorageHelper.Holder.sInstance;
        PresetIconDownloader iconDownloader = new PresetIconDownloader();
        ObjectMapper objectMapper = JacksonCache.OBJECT_MAPPER;
        mSubtitleConfig = Preconditions.checkNotNull(subtitleConfig, "subtitleConfig");
        mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");
        mIconDownloader = Preconditions.checkNotNull(iconDownloader, "iconDownloader");
        mObjectMapper = Preconditions.checkNotNull(objectMapper, "objectMapper");
    }

    /**
     * A seam for the I/O of downloading the icon image to a local disk
     */
    public static class PresetIconDownloader {

        public void downloadIcon(final File presetIconDir, final SubtitlePreset subtitlePreset)
                throws IOException {

            URL iconUrl = subtitlePreset.mIconUrl;
            // Presets without an icon URL create no file and make no network call.
            if (iconUrl == null) {
                // Nothing to do.
                return;
            }
            String fileName = subtitlePreset.getNormalizedIconFilename();
            // An existing file with the same name is overwritten.
            File iconFile = new File(presetIconDir, fileName);

            // The whole response is read into memory before the write, so the file is written only
            // after the download finishes. IOExceptions from opening, reading or writing reach the
            // caller, and the stream is closed either way.
            try (InputStream inputStream = iconUrl.openStream()) {
                Files.write(ByteStreams.toByteArray(inputStream), iconFile);
            } catch(ArrayIndexOutOfBoundsException e) {
                DLog.logf("Unable to download icon for subtitle preset: %s", fileName);
            }
        }
    }
}
