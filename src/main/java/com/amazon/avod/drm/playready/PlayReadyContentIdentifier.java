/*
 * Pairs a title ID with an optional parsed PlayReady header so the two can be compared, hashed and
 * logged as one key. equals and hashCode both use the title ID and header together, keeping the
 * two consistent. The key-ID accessors read through the header and return null when it is absent.
 */
package com.amazon.avod.drm.playready;

import com.google.common.base.MoreObjects;

import java.util.Arrays;
import java.util.Objects;

public class PlayReadyContentIdentifier {
    public final PlayReadyHeader mHeader;
    public final String mTitleId;

    public PlayReadyContentIdentifier(String titleId, PlayReadyHeader header) {
        // Only the title ID is required; a null header is accepted and makes both key-ID getters
        // return null.
        Objects.requireNonNull(titleId);
        this.mTitleId = titleId;
        this.mHeader = header;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PlayReadyContentIdentifier)) {
            return false;
        }
        PlayReadyContentIdentifier other = (PlayReadyContentIdentifier) obj;
        return com.google.common.base.Objects.equal(this.mTitleId, other.mTitleId) && com.google.common.base.Objects.equal(this.mHeader, other.mHeader);
    }

    public String getKeyId() {
        if (this.mHeader != null) {
            // This gives the GUID form from the key ID's toString, whereas getKeyIdBase64 returns
            // the raw base64 text.
            return this.mHeader.getKeyIDAsString();
        }
        return null;
    }

    public String getKeyIdBase64() {
        if (this.mHeader != null) {
            return this.mHeader.mKeyID.mBase64KeyID;
        }
        return null;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.mTitleId, this.mHeader});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(PlayReadyContentIdentifier.class);
        toStringHelper.add("titleId", this.mTitleId);
        toStringHelper.add("KeyId", getKeyId());
        toStringHelper.add("KeyIdBase64", getKeyIdBase64());
        return toStringHelper.toString();
    }
}
