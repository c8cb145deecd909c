/*
 * Identifies a stream by its type, language and fourCC, with equality, hashing and a readable
 * string all built from those three fields, so two identities built from the same values act as
 * the same key in maps and sets. Type and fourCC are required when the object is built, while
 * language may be null.
 */
package com.amazon.avod.content.smoothstream.manifest;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * Used to identify a {@link StreamIndex}.
 */
public class StreamIndexIdentity {

    public final StreamType mStreamType;
    public final String mLanguage;
    public final String mFourCC;

    /**
     * A null streamType or fourCC throws NullPointerException naming the parameter; language is
     * stored as given and may be null, which is why equals compares it null-safely.
     */
    public StreamIndexIdentity(final StreamType streamType, final String language, final String fourCC) {
        Preconditions.checkNotNull(streamType, "streamType");
        mStreamType = streamType;
        mLanguage = language;
        Preconditions.checkNotNull(fourCC, "fourCC");
        mFourCC = fourCC;
    }
    
    /*
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object object) {
        /* Check for reference equality. */
        if (this == object) {
            return true;
        }

        /* Check for type equality. */
        if (object == null || StreamIndexIdentity.class != object.getClass()) {
            // Comparing exact classes rather than using instanceof means an instance of a subclass
            // is never equal to a plain StreamIndexIdentity.
            return false;
        }
        
        final StreamIndexIdentity other = (StreamIndexIdentity)object;
        
        // The enum is compared by reference; Objects.equal treats two null languages as equal, so
        // (AUDIO, null, same fourCC) matches (AUDIO, null, same fourCC).
        return mStreamType == other.mStreamType 
                && Objects.equal(mLanguage, other.mLanguage) 
                && Objects.equal(mFourCC, other.mFourCC);
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal identities always hash
        // alike; a null language is allowed here as well.
        return Arrays.hashCode(new Object[] { mStreamType, mLanguage, mFourCC });
    }
    
    /*
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Produces text of the form StreamIndexIdentity{mStreamType=AUDIO, mLanguage=null,
        // mFourCC=...}.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("mStreamType", mStreamType);
        toStringHelper.add("mLanguage", mLanguage);
        toStringHelper.add("mFourCC", mFourCC);
        
        return toStringHelper.toString();
    }
}
