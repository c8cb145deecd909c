/*
 * Event value carrying an id, stream type and language, where each null argument is normalised to
 * an empty string or UNSUPPORTED so that equality and hashing compare values without null checks.
 */
package com.amazon.avod.content.smoothstream.manifest;

import javax.annotation.Nullable;

public final class ManifestRefreshFoundNewPeriodEvent {

    public final String mId;
    public final StreamType mStreamType;
    public final String mLanguage;

    public ManifestRefreshFoundNewPeriodEvent(@Nullable final String id,
                                       @Nullable final StreamType streamType,
                                       @Nullable final String language) {
        // Normalising means a null id and an empty id produce equal events.
        mId = id == null ? "" : id;
        mStreamType= streamType == null ? StreamType.UNSUPPORTED : streamType;
        mLanguage = language == null ? "" : language;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        final ManifestRefreshFoundNewPeriodEvent that = (ManifestRefreshFoundNewPeriodEvent) other;

        // compareTo returning 0 is used as equality; for the enum it compares ordinals, so it
        // matches identity.
        int idCompare = mId.compareTo(that.mId);
        int streamTypeCompare = mStreamType.compareTo(that.mStreamType);
        int languageCompare = mLanguage.compareTo(that.mLanguage);

        return (idCompare == 0) && (streamTypeCompare == 0) && (languageCompare == 0);
    }

    @Override
    public int hashCode() {
        // Equal fields give equal hashes, keeping hashCode consistent with equals.
        return mId.hashCode() ^ mStreamType.hashCode() ^ mLanguage.hashCode();
    }
}
