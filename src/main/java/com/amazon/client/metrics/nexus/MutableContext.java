package com.amazon.client.metrics.nexus;

/**
 * Class used to hold contextual information like customerId, marketplace and sessionId. These
 * values are used to populate the corresponding fields in a Nexus Event.
 */
public class MutableContext {
    /**
     * All fields are null until set. The with* setters change this object and return it, so a
     * chain of calls fills in one instance.
     */
    private String mCustomerId;
    private String mMarketplaceId;
    private String mSessionId;

    public String getCustomerId() {
        return mCustomerId;
    }

    public String getMarketplaceId() {
        return mMarketplaceId;
    }

    public String getSessionId() {
        return mSessionId;
    }

    /**
     * Sets the customerId and returns the resulting object.
     * @param customerId the customerId to be used to populate that field in a Nexus Event.
     * @return the resulting object.
     */
    public MutableContext withCustomerId(final String customerId) {
        this.mCustomerId = customerId;
        return this;
    }

    /**
     * Sets the marketplaceId and returns the resulting object.
     * @param marketplaceId the marketplace to be used to populate that field in a Nexus Event.
     * @return the resulting object.
     */
    public MutableContext withMarketplaceId(final String marketplaceId) {
        this.mMarketplaceId = marketplaceId;
        return this;
    }

    /**
     * Sets the sessionId and returns the resulting object.
     * @param sessionId the sessionId to be used to populate that field in a Nexus Event.
     * @return the resulting object.
     */
    public MutableContext withSessionId(final String sessionId) {
        this.mSessionId = sessionId;
        return this;
    }
}
