/*
 * Carries an UnknownHostException's message along with the URL whose host failed to resolve; both
 * arguments must be non-null.
 */
package com.amazon.bolthttp;

import com.google.common.base.Preconditions;

import java.net.URL;
import java.net.UnknownHostException;

public class AivUnknownHostException extends UnknownHostException
{
    /** The URL whose host could not be resolved. */
    public final URL mUrl;

    public AivUnknownHostException(final UnknownHostException exception, final URL host)
    {
        // The null check sits inside the super call because that call must come first.
        super(Preconditions.checkNotNull(exception, "exception").getMessage());
        mUrl = Preconditions.checkNotNull(host, "host");
    }
}
