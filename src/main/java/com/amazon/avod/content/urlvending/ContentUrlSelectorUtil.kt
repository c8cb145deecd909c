package com.amazon.avod.content.urlvending

import com.google.common.base.Preconditions

object ContentUrlSelectorUtil {

    /**
     * Makes sure that the url of the provided ContentUrl starts with https.
     *
     * @param contentUrl content url whose url starts with http
     * @return new content url with the url having https.
     */
    fun convertToHttpsContentUrl(contentUrl: ContentUrl): ContentUrl {
        var url = contentUrl.url

        // This requires at least 8 characters, which also keeps url[4] in range.
        Preconditions.checkArgument(url.length > 7, "Url length should be at least 7 characters long -> http://[something]")
        Preconditions.checkArgument(url.substring(0, 4).equals("http", ignoreCase = true), "url should start with http")

        if (url[4] != 's' && url[4] != 'S') {
            url = "https" + url.substring(4)
        }

        // The fourth and fifth arguments are passed as null rather than copied from contentUrl.
        return ContentUrl(url, contentUrl.sessionId, contentUrl.cdnName, null, null, contentUrl.origin)
    }
}
