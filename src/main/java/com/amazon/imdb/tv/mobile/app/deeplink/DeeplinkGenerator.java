/*
 * Provides one shared instance; the private constructor stops outside code creating more.
 */
package com.amazon.imdb.tv.mobile.app.deeplink;

public final class DeeplinkGenerator
{
    public static final DeeplinkGenerator INSTANCE = new DeeplinkGenerator();
    private DeeplinkGenerator()
    {
    }
}
