package com.amazon.weblab.mobile;

import com.amazon.weblab.mobile.model.MobileWeblabException;

/**
 * Interface used to interact with and maintain MobileWeblab Clients present on the device.
 */
public interface IMobileWeblabClient
{

    /**
     * Get a weblab object.
     *
     * @param featureIdentifier
     *            the feature name of the weblab.
     * @return the weblab for the given feature.
     * @throws IllegalArgumentException
     *             if featureIdentifier is invalid.
     * @throws IllegalStateException
     *             if the client is not in a usable state.
     */
    public IMobileWeblab getWeblab(String featureIdentifier) throws IllegalArgumentException, IllegalStateException;

    /**
     * Sets the directedId to be used for treatment assignment.
     *
     * @param directedId
     *            the directedId to be set.
     */
    public void setDirectedId(String directedId);

    /**
     * Sets the external sessionId.
     *
     * @param sessionId
     *            the sessionId to be set.
     * @throws IllegalArgumentException
     *             if sessionId is invalid.
     */
    public void setSessionId(String sessionId) throws IllegalArgumentException;

    /**
     * Updates treatment assignments and configurations.
     *
     * @return true if successfully updated; false otherwise.
     * @throws MobileWeblabException
     *             service call fails due to client/server errors.
     */
    public boolean update() throws MobileWeblabException;
}
