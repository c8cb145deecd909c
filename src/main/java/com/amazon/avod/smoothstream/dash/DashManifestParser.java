/*
 * Adapts ManifestParser onto a DashManifestJni built from the given native libraries loader. parse
 * passes the buffer and DRM scheme straight to that wrapper. reset empties the wrapper's cached
 * per-quality-level frame rates.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.ManifestParser;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.playback.drm.DrmScheme;

import java.nio.ByteBuffer;

/**
 * Concrete implementation of ManifestParser for parsing DASH manifests.
 */
public class DashManifestParser implements ManifestParser
{
    public final DashManifestJni mManifestJni;

    public DashManifestParser(
            final PlaybackNativeLibrariesLoader nativeLibrariesLoader)
    {
        mManifestJni = new DashManifestJni(nativeLibrariesLoader);
    }

    @Override
    public Manifest parse(
            final ByteBuffer manifestBuffer,
            final DrmScheme drmScheme) throws ContentException
    {
        return mManifestJni.parse(manifestBuffer, drmScheme);
    }

    @Override
    public void reset()
    {
        // Clears the cache while holding the wrapper's mSyncObject, the same lock DashQualityLevel
        // takes around its handle checks, so the clear cannot interleave with other blocks
        // synchronized on it.
        synchronized (mManifestJni.mSyncObject) {
            mManifestJni.mCachedQualityLevelFrameRate.clear();
        }
    }
}
