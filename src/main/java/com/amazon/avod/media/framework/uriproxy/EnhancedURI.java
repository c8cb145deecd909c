/*
 * Holds a required remote URI together with an identifier string, which UriProxy uses to name the
 * local copy of the resource.
 */
package com.amazon.avod.media.framework.uriproxy;

import android.text.TextUtils;

import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Contain both the URI and a optional identifier of the URL.
 */
public class EnhancedURI {
    public final URI mURI;
    public final String mIdentifier;

    public EnhancedURI(@Nonnull final URI URI, final String identifier) {
        this.mURI = Preconditions.checkNotNull(URI, "URI");
        if (TextUtils.isEmpty(identifier)) {
            // A null or empty identifier falls back to the decimal hash code of the URI, so the
            // same URI without an identifier always gets the same identifier.
            this.mIdentifier = Integer.toString(URI.hashCode());
        } else {
            this.mIdentifier = identifier;
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s-%s", mURI, mIdentifier);
    }
}
