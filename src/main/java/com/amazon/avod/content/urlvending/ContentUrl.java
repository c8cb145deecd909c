/*
 * Holds one stream address together with the session, CDN, DRM, streaming technology, ad-tracking,
 * period, timing and origin data that travel with it, all as public mutable fields. The shorter
 * constructors chain into the full one and fill the missing values with nulls, a duration of 0 and
 * a start time of -1. The copy constructor reuses every field of another instance except the URL.
 * Static helpers recognise DASH addresses by their path suffix.
 */
package com.amazon.avod.content.urlvending;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Locale;

public class ContentUrl {
    public String url;

    public String cdnName;

    public String sessionId;

    public String drm;

    public String streamingTechnology;

    public String adsTrackingEndpoint;

    public ContiguityType contiguityType;

    public FragmentRepresentation fragmentRepresentation;

    public SubtitleRepresentation subtitleRepresentation;

    public String livePlaybackStreamId;

    /**
     * Stays 0 when the instance is built through the shorter constructors.
     */
    public long durationMillis;

    /**
     * Number of milliseconds since January 1, 1970, 00:00:00 UTC.
     */
    public long startUtcMillis;

    /**
     * Origin Pop
     */
    public String origin;

    public ContentUrl(final String url,
                      final String sessionId) {
        this(url, sessionId, null, null, null, null);
    }

    public ContentUrl(final String url,
                      final String sessionId,
                      final String cdnName,
                      final String drm,
                      final String streamingTechnology,
                      final String origin) {
        // Fills the remaining values with null, a duration of 0 and a start time of -1L, so -1 is
        // the start time every short-form instance carries.
        this(url, sessionId, cdnName, drm, streamingTechnology, null, null, null, null, null, 0, -1L, origin);
    }

    public ContentUrl(final String url,
                      final String sessionId,
                      final String cdnName,
                      final String drm,
                      final String streamingTechnology,
                      final String adsTrackingEndpoint,
                      final ContiguityType contiguityType,
                      final FragmentRepresentation fragmentRepresentation,
                      final SubtitleRepresentation subtitleRepresentation,
                      final String livePlaybackStreamId,
                      final long durationMillis,
                      final long startUtcMillis,
                      final String origin) {

        this.url = url;
        this.sessionId = sessionId;
        this.cdnName = cdnName;
        this.drm = drm;
        this.streamingTechnology = streamingTechnology;
        this.adsTrackingEndpoint = adsTrackingEndpoint;
        this.contiguityType = contiguityType;
        this.fragmentRepresentation = fragmentRepresentation;
        this.subtitleRepresentation = subtitleRepresentation;
        this.livePlaybackStreamId = livePlaybackStreamId;
        this.durationMillis = durationMillis;
        this.startUtcMillis = startUtcMillis;
        this.origin = origin;
    }

    /**
     * Leaves every reference field null and both longs at 0. This differs from the chained
     * constructors, which set startUtcMillis to -1.
     */
    public ContentUrl() {}

    /**
     * Convenience constructor to make a new {@link ContentUrl} with all the properties of another
     * {@link ContentUrl}, with the exception of {@code url}
     */
    public ContentUrl(final String url, final ContentUrl other) {
        // Copies the field references of other as they are, so both instances share the same
        // string and enum values and differ only in url.
        this(url,
                other.sessionId,
                other.cdnName,
                other.drm,
                other.streamingTechnology,
                other.adsTrackingEndpoint,
                other.contiguityType,
                other.fragmentRepresentation,
                other.subtitleRepresentation,
                other.livePlaybackStreamId,
                other.durationMillis,
                other.startUtcMillis,
                other.origin);
    }

    /**
     * @return true if the URL path ends with .mpd
     */
    public static boolean isDashUrl(final ContentUrl contentUrl) {
        // Checks only the url field. A null contentUrl or a null url throws NullPointerException.
        return isDashUrl(contentUrl.url);
    }

    @JsonIgnore
    public boolean isTnf() {
        // Content counts as TNF exactly when an ad-tracking endpoint is present. @JsonIgnore keeps
        // this derived flag out of Jackson output.
        return adsTrackingEndpoint != null;
    }

    /**
     * @return true if the URL path ends with .mpd
     */
    public static boolean isDashUrl(final String url) {
        // Cuts at the last '?', so a query string is ignored. A '#' fragment is kept, so a URL
        // with a fragment after .mpd does not match.
        int queryStartIndex = url.lastIndexOf('?');
        String urlNoQueryParams;

        if (queryStartIndex >= 0) {
            urlNoQueryParams = url.substring(0, queryStartIndex);
        } else {
            urlNoQueryParams = url;
        }

        // Lowercasing with Locale.US keeps the check case-insensitive whatever the device locale.
        // For example, "/a/Manifest.MPD?t=5" becomes "/a/manifest.mpd" and matches, while
        // "/a.mpd/seg.mp4" does not.
        return urlNoQueryParams.toLowerCase(Locale.US).endsWith(".mpd");
    }

    @Override
    public String toString() {
        // Shows only the CDN name and URL, leaving out session, DRM and the other fields.
        return String.format(Locale.US, "(Cdn:%s Url:%s)", cdnName, url);
    }

    public String getUrl() {
        return url;
    }

    public String getSessionId() {
        return sessionId;
    }
}
