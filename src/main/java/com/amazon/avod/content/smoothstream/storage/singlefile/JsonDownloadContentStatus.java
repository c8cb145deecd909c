/*
 * Holds the download status of each media file, stored as MediaFileStatus entries keyed by file
 * name, together with the path of the JSON file that persists them. fromFileOrNew loads that file
 * through Jackson, or starts with an empty map when the file is missing or empty. newInstance is
 * the Jackson creator used while loading. The mapper reads and writes fields only, so the path and
 * files fields are the whole saved state. Callers add entries, change ranges through the returned
 * MediaFileStatus objects, and then call save to write the whole state back.
 */
package com.amazon.avod.content.smoothstream.storage.singlefile;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class JsonDownloadContentStatus implements DownloadContentStatus {

    @JsonProperty("path")
    private String mFilePath;

    @JsonProperty("files")
    private Map<String, MediaFileStatus> mFileStatusMap;

    @JsonIgnore
    private final ObjectMapper mObjectMapper;

    public static JsonDownloadContentStatus fromFileOrNew(String filePath) throws IOException {
        Preconditions.checkNotNull(filePath, "filePath");
        // All accessors are hidden and all fields are made visible, so getters such as
        // getFileNames are not serialized as extra properties.
        final ObjectMapper objectMapper = new ObjectMapper()
                .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

        final File jsonStatusFile = new File(filePath);
        // A zero-length file counts as no file, so a status file created but never written still
        // yields a new empty status.
        if (jsonStatusFile.exists() && jsonStatusFile.length() != 0) {
            // Loading goes through newInstance, which fails the null checks if the JSON lacks path
            // or files, and keeps whatever Map Jackson builds rather than a ConcurrentHashMap.
            return objectMapper.readValue(jsonStatusFile, JsonDownloadContentStatus.class);
        } else {
            return new JsonDownloadContentStatus(filePath, objectMapper, new ConcurrentHashMap<String, MediaFileStatus>());
        }
    }

    @JsonCreator
    public static JsonDownloadContentStatus newInstance(@JsonProperty("path") String filePath,
                                                        @JsonProperty("files") Map<String, MediaFileStatus> fileStatusMap) {
        Preconditions.checkNotNull(filePath, "filePath");
        Preconditions.checkNotNull(fileStatusMap, "fileStatusMap");
        final ObjectMapper objectMapper = new ObjectMapper()
                .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        return new JsonDownloadContentStatus(filePath, objectMapper, fileStatusMap);
    }

    @Override
    public MediaFileStatus addMediaFileStatus(@Nonnull String fileName, int bitrate, long fileSize) {
        Preconditions.checkNotNull(fileName, "fileName");
        // Replaces any existing entry for fileName with a fresh status that has no downloaded
        // ranges, and returns the old entry or null.
        return mFileStatusMap.put(fileName, new MediaFileStatus(new ArrayList<ByteRange>(), bitrate, fileSize));
    }

    @Override
    @Nullable
    public Set<String> getFileNames() {
        // Returns the map's own key view, so later additions show up in it.
        return mFileStatusMap.keySet();
    }

    @Override
    @Nullable
    public MediaFileStatus getMediaFileStatus(@Nonnull String fileName) {
        Preconditions.checkNotNull(fileName, "fileName");
        return mFileStatusMap.get(fileName);
    }

    @Override
    public void save() throws IOException  {
        final File jsonStatusFile = new File(mFilePath);
        final File parentFile = jsonStatusFile.getParentFile();

        if (!parentFile.exists()) {
            if (!parentFile.mkdirs()) {
                throw new IOException("Cannot create parent folder(s)");
            }
        }

        // Serializes this whole object and overwrites the file, so each save writes the full state
        // rather than a change.
        mObjectMapper.writeValue(jsonStatusFile, this);
    }

    /**
     * Leaves the path and map null; only the mapper is set.
     */
    private JsonDownloadContentStatus() {
        mObjectMapper = new ObjectMapper()
                .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    }

    public JsonDownloadContentStatus(String filePath, ObjectMapper objectMapper, Map<String, MediaFileStatus> fileStatusMap) {
        mFilePath = filePath;
        mObjectMapper = objectMapper;
        mFileStatusMap = fileStatusMap;
    }
}
