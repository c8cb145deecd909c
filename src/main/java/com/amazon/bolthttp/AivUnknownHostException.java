package com.amazon.bolthttp;

import com.google.common.base.Preconditions;

import java.net.URL;
import java.net.UnknownHostException;

public class AivUnknownHostException extends UnknownHostException
{
    public AivUnknownHostException(final UnknownHostException exception, final URL host)
    {
        // Reuses the wrapped exception's message. A null exception or host throws
        // NullPointerException.
        super(Preconditions.checkNotNull(exception, "exception").getMessage());
        Preconditions.checkNotNull(host, "host");
    }
}
