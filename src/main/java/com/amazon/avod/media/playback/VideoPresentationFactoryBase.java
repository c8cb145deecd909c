/*
 * Stores the MIME types a presentation factory accepts, copied once into a set so duplicates
 * collapse, and answers lookups by lower-casing the query with the US locale.
 */
package com.amazon.avod.media.playback;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public abstract class VideoPresentationFactoryBase implements VideoPresentationFactory {
    public final HashSet<String> mSupportedMimeTypes;

    public VideoPresentationFactoryBase(final List<String> supportedMimeTypes) {
        mSupportedMimeTypes = Sets.newHashSet(supportedMimeTypes);
    }
    /**
     * Checks the mime type, lower-cased, against the supported set.
     */
    public boolean supportsMimeType(final String mimeType) {
        // A null mime type throws NullPointerException at toLowerCase.
        return mSupportedMimeTypes.contains(mimeType.toLowerCase(Locale.US));
    }

}
