/*
 * Holds one session's url sets and the failover links between them, and answers which url set to
 * switch to after a failure. Each url set id maps to a ContentUrl and optionally to a
 * per-FailoverType FailoverInfo whose mUrlSetId names the next url set, so the links form chains
 * that lookups walk. getFailoverInfoForFailoverType follows ORIGIN links past url sets whose
 * stream id is listed as dead. getOrderedContentUrlListForSeamlessFailovers starts from the
 * default url set and repeatedly asks getContentUrlForSeamlessFailover for the next hop. Jackson
 * builds the instance from four JSON properties, and it keeps the maps and set it is given as its
 * fields.
 */
package com.amazon.avod.content.urlvending;

import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class to handle all behavior around failovers for a particular session. It contains logic for how to fail over
 * between different urlsetIds
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FailoverManager {
    /**
     * Url set id used as the starting point; the constructor requires it to have an entry in
     * mUrlSetIdToContentUrlMap.
     */
    private final String mDefaultUrlSetId;
    private final Map<String, ContentUrl> mUrlSetIdToContentUrlMap;
    /**
     * Per url set id, the failover to take for each FailoverType; an id may be absent, which means
     * no failovers are configured from it.
     */
    private final Map<String, Map<FailoverType, FailoverInfo>> mUrlSetIdToFailoverInfoMap;
    /**
     * Origin identifiers that areAnyOriginsHealthy checks against the caller's dead list.
     */
    private final Set<String> mAvailableOrigins;

    @JsonCreator
    public FailoverManager(@JsonProperty("defaultUrlSetId") final String defaultUrlSetId,
                           @JsonProperty("urlSetIdToContentUrlMap") final Map<String, ContentUrl> urlSetIdToContentUrlMap,
                           @JsonProperty("urlSetIdToFailoverInfoMap") final Map<String, Map<FailoverType, FailoverInfo>> urlSetIdToFailoverInfoMap,
                           @JsonProperty("availableOrigins") final Set<String> availableOrigins) {

        this.mDefaultUrlSetId = Preconditions.checkNotNull(defaultUrlSetId, "defaultUrlSetId");
        this.mUrlSetIdToContentUrlMap = Preconditions.checkNotNull(urlSetIdToContentUrlMap, "urlSetIdToContentUrlMap");
        this.mUrlSetIdToFailoverInfoMap = Preconditions.checkNotNull(urlSetIdToFailoverInfoMap, "urlSetIdToContentUrlMap");
        this.mAvailableOrigins = Preconditions.checkNotNull(availableOrigins, "availableOrigins");

        // Construction fails with a NullPointerException unless the default id maps to a content
        // url, so a newly built manager has a default content url.
        Preconditions.checkNotNull(mUrlSetIdToContentUrlMap.get(mDefaultUrlSetId), "Default url set id should have a content url associated with it");

        logFailoverMap();
    }

    /**
     * If there is a configured seamless failover from the input urlSetId, this method will return the {@link ContentUrl} for that failover
     */
    private ContentUrl getContentUrlForSeamlessFailover(final String urlSetId) {
        // No dead origins are passed; for CDN and DEFAULT lookups the list is not consulted, so
        // the direct entry for that type is returned.
        List<String> deadOrigins = ImmutableList.of();
        final FailoverInfo cdnFailoverInfo = getFailoverInfoForFailoverType(urlSetId, FailoverType.CDN, deadOrigins);
        // CDN is tried before DEFAULT, and only a SEAMLESS mode counts; a CDN entry in another
        // mode falls through to the DEFAULT check rather than ending the search.
        if ((cdnFailoverInfo != null) && cdnFailoverInfo.mFailoverMode.equals(FailoverMode.SEAMLESS)) {
            // This can still be null if the target id has no content url in the map.
            return mUrlSetIdToContentUrlMap.get(cdnFailoverInfo.mUrlSetId);
        }

        final FailoverInfo defaultFailoverInfo = getFailoverInfoForFailoverType(urlSetId, FailoverType.DEFAULT, deadOrigins);
        if ((defaultFailoverInfo != null) && defaultFailoverInfo.mFailoverMode.equals(FailoverMode.SEAMLESS)) {
            return mUrlSetIdToContentUrlMap.get(defaultFailoverInfo.mUrlSetId);
        }

        return null;
    }

    private void logFailoverMap() {
        for (final Map.Entry<String, ContentUrl> entry : mUrlSetIdToContentUrlMap.entrySet()) {
            final ContentUrl contentUrl = entry.getValue();
            final String sessionId = contentUrl.adsTrackingEndpoint;
            final Map<FailoverType, FailoverInfo> failoverInfoMap = mUrlSetIdToFailoverInfoMap.get(entry.getKey());
            // a url set id may have no failovers configured
            if (failoverInfoMap == null) {
                continue;
            }
            for (final Map.Entry<FailoverType, FailoverInfo> failovers : failoverInfoMap.entrySet()) {
                final FailoverType failoverType = failovers.getKey();
                final ContentUrl nextContentUrl = mUrlSetIdToContentUrlMap.get(failovers.getValue().mUrlSetId);
            }
        }
    }

    /**
     * Returns true as soon as one available origin is missing from deadOrigins; with no available
     * origins it returns false, and with an empty dead list and at least one origin it returns
     * true.
     */
    public boolean areAnyOriginsHealthy(final List<String> deadOrigins) {
        for (final String origin : mAvailableOrigins) {
            if (!deadOrigins.contains(origin)) {
                return true;
            }
        }

        return false;
    }

    public Set<String> getAvailableOrigins() {
        return mAvailableOrigins;
    }

    /**
     * Returns null for an unknown id; a null id is rejected up front.
     */
    public ContentUrl getContentUrlForUrlSetId(final String urlSetId) {
        Preconditions.checkNotNull(urlSetId, "urlSetId");
        return mUrlSetIdToContentUrlMap.get(urlSetId);
    }

    /**
     * @return the default content url in the failover manager
     */
    @JsonIgnore
    public ContentUrl getDefaultContentUrl() {
        return getContentUrlForUrlSetId(mDefaultUrlSetId);
    }

    public String getDefaultUrlSetId() {
        return mDefaultUrlSetId;
    }

    /**
     * @return an exhaustive {@link List} of {@link ContentUrl}s that are available to this {@link FailoverManager}.
     */
    @JsonIgnore
    public ImmutableList<ContentUrl> getExhaustiveContentUrlList() {
        // Values come in the map's iteration order, and a ContentUrl reached through two ids
        // appears twice.
        final ImmutableList.Builder<ContentUrl> listBuilder = ImmutableList.builder();
        listBuilder.addAll(mUrlSetIdToContentUrlMap.values());
        return listBuilder.build();
    }

    public FailoverInfo getFailoverInfoForFailoverType(final String urlSetId, final FailoverType failoverType, final List<String> deadOrigins) {
        Preconditions.checkNotNull(urlSetId, "urlSetId");
        Preconditions.checkNotNull(failoverType, "failoverType");

        // An id with no failovers configured yields null for every type.
        Map<FailoverType, FailoverInfo> failoverInfoMap = mUrlSetIdToFailoverInfoMap.get(urlSetId);
        if (failoverInfoMap == null) {
            return null;
        }

        FailoverInfo failoverInfo = failoverInfoMap.get(failoverType);
        // Only ORIGIN with at least one healthy origin walks the chain; every other type, and
        // ORIGIN when all origins are dead, returns the direct entry unchanged, possibly null.
        if ((failoverType != FailoverType.ORIGIN) || !areAnyOriginsHealthy(deadOrigins)) {
            return failoverInfo;
        }

        // The starting id is seeded so that a chain leading back to it counts as a loop.
        Set<String> visitedIDs = new HashSet<>();
        visitedIDs.add(urlSetId);

        // repeat until frontier reaches null
        while (failoverInfoMap != null) {
            // The first pass rereads the entry fetched above; later passes read the ORIGIN entry
            // of the url set just rejected.
            failoverInfo = failoverInfoMap.get(failoverType);

            if (failoverInfo == null) {
                return null; // no more failovers to try
            }

            final String testUrlSetId = failoverInfo.mUrlSetId;
            ContentUrl contentUrl = mUrlSetIdToContentUrlMap.get(testUrlSetId);
            if (contentUrl == null) {
                return null; // nonsense url set id, failover did not contain valid content url
            }

            // failover loop if there was a loop involving this urlset id
            if (!visitedIDs.contains(testUrlSetId)) {
                visitedIDs.add(testUrlSetId);
            } else {
                DLog.warnf("There is a loop containing urlSetId %s , not failing over", testUrlSetId);
                return null;
            }

            // A target whose livePlaybackStreamId is not dead is accepted. Example: A -> B (dead)
            // -> C (alive) returns the FailoverInfo pointing at C, taken from B's map.
            if (!deadOrigins.contains(contentUrl.livePlaybackStreamId)) {
                return failoverInfo;
            }

            // The walk continues from the rejected target; if that target has no failover map, the
            // loop ends and null is returned.
            failoverInfoMap = mUrlSetIdToFailoverInfoMap.get(testUrlSetId);
        }

        return null;
    }

    /**
     * @return an {@link ImmutableList} of {@link ContentUrl}s resulting from seamless failover, in the order that the seamless failovers should be performed
     */
    @JsonIgnore
    public ImmutableList<ContentUrl> getOrderedContentUrlListForSeamlessFailovers() {
        // Walks from the default url set along seamless links and collects each content url once.
        final ContentUrl defaultContentUrl = mUrlSetIdToContentUrlMap.get(mDefaultUrlSetId);
        Preconditions.checkNotNull(defaultContentUrl, "defaultContentUrl");

        ContentUrl currentContentUrl = defaultContentUrl;
        final Set<ContentUrl> filterSet = new HashSet<>();
        final ImmutableList.Builder<ContentUrl> listBuilder = ImmutableList.builder();
        listBuilder.add(currentContentUrl);
        filterSet.add(currentContentUrl);

        currentContentUrl = getContentUrlForSeamlessFailover(mDefaultUrlSetId);

        // Stops when no seamless failover remains or a content url repeats, so cyclic links end
        // the list instead of looping; the default url is always first.
        while  ((currentContentUrl != null) && !filterSet.contains(currentContentUrl)) {
            listBuilder.add(currentContentUrl);
            filterSet.add(currentContentUrl);
            currentContentUrl = getContentUrlForSeamlessFailover(currentContentUrl.sessionId);
        }

        return listBuilder.build();
    }

    /**
     * Returns the stored map itself, so changes made through it are seen by this manager.
     */
    public Map<String, ContentUrl> getUrlSetIdToContentUrlMap() {
        return mUrlSetIdToContentUrlMap;
    }

    public Map<String, Map<FailoverType, FailoverInfo>> getUrlSetIdToFailoverInfoMap() {
        return mUrlSetIdToFailoverInfoMap;
    }
}
