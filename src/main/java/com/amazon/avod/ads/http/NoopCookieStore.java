/*
 * Cookie store that keeps nothing: every lookup returns null and every stored cookie is discarded.
 */
package com.amazon.avod.ads.http;

import java.net.URL;

import javax.annotation.Nonnull;

public class NoopCookieStore implements HttpCookieStore
{
    @Override
    public String getCookie(@Nonnull final URL url)
    {
        return null;
    }

    @Override
    public void setCookie(@Nonnull final URL url, @Nonnull final String cookie)
    {
        // NO-OP
    }
}
