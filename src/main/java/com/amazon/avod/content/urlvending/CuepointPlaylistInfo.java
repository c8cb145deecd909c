/*
 * Holds an ad cue-point playlist as an immutable record: its metadata, the encoded manifest
 * string, the manifest format and a millisecond timestamp. Jackson builds it through the annotated
 * constructor, which skips unknown JSON properties and rejects a missing metadata object or
 * manifest. CuepointPlaylistTransformer converts it to and from the service playlist type.
 */
package com.amazon.avod.content.urlvending;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

/**
 * Cuepoint data model that wraps the encoded ad manifest and its metadata.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CuepointPlaylistInfo {

    private final CuepointPlaylistMetadataInfo mCuepointPlaylistMetadataInfo;
    private final String mEncodedManifest;
    private final CuepointManifestFormat mManifestFormat;
    /**
     * When the transformer builds the instance, this holds the wall-clock time of that conversion.
     */
    private final long mLastCuepointUpdatedTimeCodeInMs;

    @JsonCreator
    public CuepointPlaylistInfo(@JsonProperty("cuepointPlaylistMetadataInfo") final CuepointPlaylistMetadataInfo cuepointPlaylistMetadataInfo,
                            @JsonProperty("encodedManifest") final String encodedManifest,
                            @JsonProperty("manifestFormat") final CuepointManifestFormat manifestFormat,
                            @JsonProperty("lastCuepointUpdatedTimeCodeInMs") final long lastCuepointUpdatedTimeCodeInMs) {
        // A null metadata object or manifest throws NullPointerException here, so neither getter
        // ever returns null. The format is not checked and may be null.
        Preconditions.checkNotNull(cuepointPlaylistMetadataInfo, "cuepointPlaylistMetadataInfo");
        mCuepointPlaylistMetadataInfo = cuepointPlaylistMetadataInfo;

        Preconditions.checkNotNull(encodedManifest, "encodedManifest");
        mEncodedManifest = encodedManifest;

        mManifestFormat = manifestFormat;

        mLastCuepointUpdatedTimeCodeInMs = lastCuepointUpdatedTimeCodeInMs;
    }

    public CuepointPlaylistMetadataInfo getCuepointPlaylistMetadataInfo() {
        return mCuepointPlaylistMetadataInfo;
    }

    public String getEncodedManifest() {
        return mEncodedManifest;
    }

    public long getLastCuepointUpdatedTimeCodeInMs() {
        return mLastCuepointUpdatedTimeCodeInMs;
    }

    public CuepointManifestFormat getManifestFormat() {
        return mManifestFormat;
    }

    @Override
    public String toString() {
        // Only the format is null-guarded, since the constructor already forbids null metadata and
        // manifest. The full encoded manifest is included, so the output can be long.
        return MoreObjects.toStringHelper(this)
                .add("cuepointPlaylistMetadata", getCuepointPlaylistMetadataInfo().toString())
                .add("encodedManifest", getEncodedManifest())
                .add("manifestFormat", getManifestFormat() == null ? null : getManifestFormat().name())
                .add("lastCuepointUpdatedTimeCodeInMs", getLastCuepointUpdatedTimeCodeInMs())
                .toString();
    }
}
