/*
 * Gives each of three constants a fixed account data-deletion page address, read through the
 * public url field.
 */
package com.amazon.imdb.tv.mobile.app.deletion;

public enum AccountDeletionURL
{
    US("https://www.amazon.com/privacy/data-deletion"),
    UK("https://www.amazon.co.uk/privacy/data-deletion"),
    DE("https://www.amazon.de/privacy/data-deletion");

    public final String url;
    AccountDeletionURL(String url)
    {
        this.url = url;
    }
}
