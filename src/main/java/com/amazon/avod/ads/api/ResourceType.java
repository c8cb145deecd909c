/*
 * Names three resource kinds: a static URL, an iframe URL or HTML.
 */
package com.amazon.avod.ads.api;

public enum ResourceType {

    STATIC_URL,

    IFRAME_URL,

    HTML;
}
