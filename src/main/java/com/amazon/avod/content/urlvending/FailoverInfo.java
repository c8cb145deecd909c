/*
 * Pairs a URL set id with a failover mode, built by Jackson from the urlSetId and failoverMode
 * properties. A missing or null value for either throws NullPointerException during construction.
 */
package com.amazon.avod.content.urlvending;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

public class FailoverInfo {
    public final String mUrlSetId;
    public final FailoverMode mFailoverMode;

    @JsonCreator
    public FailoverInfo(@JsonProperty("urlSetId") final String urlSetId,
                        @JsonProperty("failoverMode") final FailoverMode failoverMode) {
        Preconditions.checkNotNull(urlSetId, "urlSetId");
        mUrlSetId = urlSetId;
        Preconditions.checkNotNull(failoverMode, "mode");
        mFailoverMode = failoverMode;
    }
}
