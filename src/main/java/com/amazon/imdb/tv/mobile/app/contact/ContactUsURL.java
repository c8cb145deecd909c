/*
 * Holds one contact-us survey workflow address for each of two regions, NA and EU, in the public
 * url field.
 */
package com.amazon.imdb.tv.mobile.app.contact;

public enum ContactUsURL {
    NA("https://survey-na.example/csad/workflow/00000000-0000-0000-0000-000000000000"),
    EU("https://survey-eu.example/csad/workflow/00000000-0000-0000-0000-000000000000");

    public final String url;

    private ContactUsURL(String url) {
        this.url = url;
    }
}
