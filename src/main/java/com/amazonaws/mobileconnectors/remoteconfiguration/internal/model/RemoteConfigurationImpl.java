/*
 * A value with final fields, built by the fetcher and by ConfigurationDb. The store reads the
 * origin and entity tag back through the getters when saving.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration.internal.model;

import com.amazonaws.mobileconnectors.remoteconfiguration.Configuration;

/**
 * A configuration of an app configuration id, its origin and entity tag; {@code mUpdate} tells
 * whether the fetch brought a new one.
 */
public class RemoteConfigurationImpl implements RemoteConfiguration {
    /**
     * Null when the fetcher got a 304; otherwise the fetched or stored configuration.
     */
    public final Configuration mConfiguration;
    /**
     * The fetcher sets this true for a 2xx body and false for a 304; ConfigurationDb sets it false
     * for a row it reads.
     */
    public final boolean mUpdate;
    private final String mAppConfigurationId;
    private final String mOrigin;
    /**
     * The reply's ETag header, which may be null, or the tag read from the store.
     */
    private final String mEntityTag;

    public RemoteConfigurationImpl(final Configuration configuration, final String appConfigurationId,
            final String origin, final String entityTag, final boolean update) {
        mConfiguration = configuration;
        mAppConfigurationId = appConfigurationId;
        mOrigin = origin;
        mEntityTag = entityTag;
        mUpdate = update;
    }

    @Override
    public Configuration getConfiguration() {
        return mConfiguration;
    }

    @Override
    public String getAppConfigurationId() {
        return mAppConfigurationId;
    }

    public String getOrigin() {
        return mOrigin;
    }

    public String getEntityTag() {
        return mEntityTag;
    }
}
