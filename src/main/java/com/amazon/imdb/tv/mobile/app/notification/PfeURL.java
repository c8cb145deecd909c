/*
 * Each marketplace constant carries a kiangUrl and a gssUrl; UK and DE share the same pair.
 */
package com.amazon.imdb.tv.mobile.app.notification;

/**
 * Push front-end endpoints per marketplace: the app-state (install registration) service and the
 * subscription service.
 */
public enum PfeURL {
    US("https://push-appstate.na.api.example", "https://push-subscriptions.na.api.example"),
    UK("https://push-appstate.eu.api.example", "https://push-subscriptions.eu.api.example"),
    DE("https://push-appstate.eu.api.example", "https://push-subscriptions.eu.api.example");

    /**
     * Public final fields read directly by callers; the enum has no lookup by country.
     */
    public final String kiangUrl;
    public final String gssUrl;

    PfeURL(String kiangUrl, String gssUrl) {
        this.kiangUrl = kiangUrl;
        this.gssUrl = gssUrl;
    }
}
