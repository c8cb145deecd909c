/*
 * Click-tracking entry of a companion ad, identified by an integer id; a null URI throws
 * NullPointerException.
 */
package com.amazon.avod.ads.parser.vast;

import java.net.URI;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

public class VastCompanionClickTracking {
    public final int mId;
    public VastCompanionClickTracking(int id, @Nonnull final URI ut) {
        mId = id;
        checkNotNull(ut, "uri");
    }
    
    public int getId() {
        return mId;
    }
}
