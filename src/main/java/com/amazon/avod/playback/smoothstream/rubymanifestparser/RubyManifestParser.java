/*
 * Parses manifest bytes with the native parser and returns a RubyManifest that owns the resulting
 * native handle. Before the first parse, it waits for the native libraries to finish loading and
 * requires the native library to report version 1.3. mInitialized records that this has been done,
 * so later calls go straight to parsing.
 */
package com.amazon.avod.playback.smoothstream.rubymanifestparser;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.playback.smoothstream.Manifest;
import com.amazon.avod.playback.smoothstream.ManifestParser;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * {@link com.amazon.avod.playback.smoothstream.ManifestParser} implementation.
 */
public class RubyManifestParser implements ManifestParser {

    public final PlaybackNativeLibrariesLoader mLibrariesLoader;

    public final RubyManifestParserJni mJni;

    /**
     * Set only after the version check passes; if the check throws, the next parse repeats the
     * wait and the check.
     */
    public boolean mInitialized = false;

    public final SmoothStreamingPlaybackConfig mPlaybackConfig;

    /** Constructor. */
    public RubyManifestParser(final PlaybackNativeLibrariesLoader librariesLoader) {
        mJni = new RubyManifestParserJni();
        mLibrariesLoader = librariesLoader;
        mPlaybackConfig = Preconditions.checkNotNull(SmoothStreamingPlaybackConfig.INSTANCE, "playbackConfig");
    }

    @Override
    public Manifest parse(final byte[] buffer, final int offset, final int length) throws MediaException {
        if (!mInitialized) {
            // Native methods cannot be called until the libraries are loaded, so this must come
            // before getLibraryVersion.
            mLibrariesLoader.waitForInitialization();
            String nativeVersion = mJni.getLibraryVersion();
            // The native parser must match the version this class was written against
            Preconditions.checkState(Objects.equal("1.3", nativeVersion),
                    "Smooth streaming manifest parser mismatched: java expects version of %s while native version is %s",
                    "1.3",
                    nativeVersion);
            mInitialized = true;
        }

        // A config flag tells the native side whether to use native memory for the manifest. A
        // handle of zero means parsing failed without a native exception, and it is turned into a
        // ContentException.
        long handle = mJni.parseBufferModed(buffer, offset, length, mPlaybackConfig.mShouldUseNativeMemoryForManifest.getValue());
        if (handle == 0) {
            throw new ContentException(ContentException.ContentError.FAILED_TO_PARSE_MANIFEST,
                                       "Native code return null but not throw any exception!!!", null, null);
        }
        // The new manifest owns the handle and releases it when finalized, so the parser keeps no
        // reference to it.
        return new RubyManifest(handle, mJni);
    }

}
