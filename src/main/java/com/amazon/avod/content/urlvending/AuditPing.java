package com.amazon.avod.content.urlvending;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

/**
 * An object representing an Audit Ping.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuditPing {
    /**
     * Never null; the constructor stores "" for a missing value.
     */
    private final String mAdReportingAgency;
    private final String mUrl;

    /**
     * Construct an {@link AuditPing} with the given reporting agency and URL.
     */
    @JsonCreator
    public AuditPing(@JsonProperty("adReportingAgency") final String adReportingAgency,
            @JsonProperty("url") final String url) {
        // A missing JSON field becomes "". Unknown fields are ignored by the class annotation.
        mAdReportingAgency = Strings.nullToEmpty(adReportingAgency);
        mUrl = Strings.nullToEmpty(url);
    }

    /**
     * @return The empty string if none, otherwise the reporting agency.
     */
    public String getAdReportingAgency() {
        return mAdReportingAgency;
    }

    /**
     * @return The empty string if none, otherwise the URL.
     */
    public String getUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("adReportingAgency", mAdReportingAgency);
        helper.add("url", mUrl);
        return helper.toString();
    }
}
