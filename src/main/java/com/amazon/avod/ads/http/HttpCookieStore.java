package com.amazon.avod.ads.http;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contract: getCookie returns null for a URL never given to setCookie; both methods take non-null
 * arguments only.
 */
public interface HttpCookieStore {

    /**
     * Sets a {@link String} value for the specified {@link URL}
     *
     * @param url {@link URL} to set cookie
     * @param cookie {@link String} to store
     */
    void setCookie(@Nonnull URL url, @Nonnull String cookie);

    /**
     * Returns current value of cookie for specified {@link URL} if set, null if unset (callers contract)
     *
     * @param url {@link URL} to read cookie from
     * @return Nullable {@link String}
     */
    @Nullable
    String getCookie(@Nonnull URL url);
}
