/*
 * Converts ad cue-point playlists between the service model and CuepointPlaylistInfo, matching
 * manifest formats by enum name in both directions. The forward direction stamps the result with
 * the current wall-clock time. The reverse direction drops that timestamp, because the service
 * builder is given only metadata, manifest and format. Both directions return null for absent
 * input.
 */
package com.amazon.avod.content.urlvending;

import com.amazon.atv.cuepoint.CuepointPlaylist;
import com.amazon.atv.cuepoint.CuepointPlaylistMetadata;
import com.amazon.atv.cuepoint.ManifestFormat;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Objects;

/**
 * Transforms between CuepointPlaylist and CuepointPlaylistInfo
 */
public class CuepointPlaylistTransformer {
    /**
     * An absent Optional yields null. A present playlist must carry metadata and a manifest, or
     * conversion throws NullPointerException.
     */
    public static CuepointPlaylistInfo transform(final Optional<CuepointPlaylist> cuepointPlaylistOptional) {
        if (!cuepointPlaylistOptional.isPresent()) {
            return null;
        }

        CuepointPlaylist cuepointPlaylist = cuepointPlaylistOptional.get();

        CuepointPlaylistMetadata cuepointPlaylistMetadata = cuepointPlaylist.additionalMetadata;
        CuepointPlaylistMetadataInfo cuepointPlaylistMetadataInfo = new CuepointPlaylistMetadataInfo(
                cuepointPlaylistMetadata.showCountdownTimer
        );

        String encodedManifest = cuepointPlaylist.encodedManifest;

        // Looks up the service format name in MANIFEST_FORMAT. A name with no entry leaves the
        // format null instead of failing, and such an info later maps back to a null playlist.
        String manifestFormatString = cuepointPlaylist.format.name();
        CuepointManifestFormat cuepointManifestFormat = null;
        if (manifestFormatString != null) {
            ImmutableMap<String, CuepointManifestFormat> manifestFormatMap = CuepointManifestFormat.MANIFEST_FORMAT;
            if (manifestFormatMap.containsKey(manifestFormatString)) {
                cuepointManifestFormat = manifestFormatMap.get(manifestFormatString);
            }
        }

        // The timestamp is the moment of conversion, not a value taken from the service playlist.
        long lastCuepointUpdatedTimeCodeInMs = System.currentTimeMillis();

        CuepointPlaylistInfo cuepointPlaylistInfo = new CuepointPlaylistInfo(
                cuepointPlaylistMetadataInfo,
                encodedManifest,
                cuepointManifestFormat,
                lastCuepointUpdatedTimeCodeInMs
        );

        return cuepointPlaylistInfo;
    }

    /**
     * A null info, or one without a manifest format, maps to a null playlist.
     */
    public static CuepointPlaylist transform(final CuepointPlaylistInfo cuepointPlaylistInfo) {
        if (cuepointPlaylistInfo == null || cuepointPlaylistInfo.getManifestFormat() == null) {
            return null;
        }

        CuepointPlaylistMetadata.Builder cuepointPlaylistMetadataBuilder = new CuepointPlaylistMetadata.Builder();
        cuepointPlaylistMetadataBuilder.showCountdownTimer = cuepointPlaylistInfo.getCuepointPlaylistMetadataInfo().getShowCountdownTimer();

        CuepointPlaylist.Builder cuepointPlaylistBuilder = new CuepointPlaylist.Builder();
        cuepointPlaylistBuilder.encodedManifest = cuepointPlaylistInfo.getEncodedManifest();
        cuepointPlaylistBuilder.additionalMetadata = cuepointPlaylistMetadataBuilder.build();
        // Picks the service format whose strValue equals this enum's name; for SMARTXML, the
        // candidate whose strValue is "SMARTXML" is chosen. If none matches, the builder is given
        // a null format.
        String manifestFormatName = cuepointPlaylistInfo.getManifestFormat().name();
        Objects.requireNonNull(manifestFormatName);
        ManifestFormat manifestFormat = null;
        for (ManifestFormat candidate : ManifestFormat.values()) {
            if (candidate.strValue.equals(manifestFormatName)) {
                manifestFormat = candidate;
                break;
            }
        }
        cuepointPlaylistBuilder.format = manifestFormat;

        return cuepointPlaylistBuilder.build();
    }
}
