// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.model;

import java.util.Objects;

/** The session and marketplace treatments are assigned for. */
public class SessionInfo {
    public final String mSessionId;
    public final String mMarketplaceId;

    public SessionInfo(String sessionId, String marketplaceId) {
        if (sessionId == null || sessionId.isEmpty() || marketplaceId == null || marketplaceId.isEmpty()) {
            throw new IllegalArgumentException("sessionId and marketplaceId can't be null nor empty");
        }
        mSessionId = sessionId;
        mMarketplaceId = marketplaceId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SessionInfo && mSessionId.equals(((SessionInfo) o).mSessionId)
                && mMarketplaceId.equals(((SessionInfo) o).mMarketplaceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mSessionId, mMarketplaceId);
    }
}
