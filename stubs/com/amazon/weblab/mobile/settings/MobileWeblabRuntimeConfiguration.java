// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.settings;

import com.amazon.weblab.mobile.repository.RepositoryType;

import java.util.concurrent.TimeUnit;

/** The runtime settings of a client; the public fields may be changed before the client is made. */
public class MobileWeblabRuntimeConfiguration implements IMobileWeblabRuntimeConfiguration, ICacheConfiguration {
    public static final Interval DEFAULT_TTL = new Interval(1, TimeUnit.DAYS);
    public static final MobileWeblabCachePolicyType DEFAULT_CACHE_POLICY = MobileWeblabCachePolicyType.ON_FIRST;
    public static final MobileWeblabServiceEndpoint DEFAULT_ENDPOINT = MobileWeblabServiceEndpoint.PROD;
    public static final RepositoryType DEFAULT_REPOSITORY_TYPE = RepositoryType.FILE;

    public Interval mTtl;
    public int mNetworkRetries;
    public int mMaxDegreeOfParallelism;
    public MobileWeblabCachePolicyType mCachePolicy;
    public MobileWeblabServiceEndpoint mEndpoint;
    public boolean mCleanUpAtInit;
    public boolean mUpdateAtInit;
    public RepositoryType mRepositoryType;
    public String mDirectory;

    public MobileWeblabRuntimeConfiguration(Interval ttl, int networkRetries, int maxDegreeOfParallelism,
            MobileWeblabCachePolicyType cachePolicy, MobileWeblabServiceEndpoint endpoint, boolean cleanUpAtInit,
            boolean updateAtInit, RepositoryType repositoryType, String directory) {
        mTtl = ttl;
        mNetworkRetries = networkRetries;
        mMaxDegreeOfParallelism = maxDegreeOfParallelism;
        mCachePolicy = cachePolicy;
        mEndpoint = endpoint;
        mCleanUpAtInit = cleanUpAtInit;
        mUpdateAtInit = updateAtInit;
        mRepositoryType = repositoryType;
        mDirectory = directory;
    }

    @Override
    public Interval getTtl() {
        return mTtl;
    }

    @Override
    public int getNetworkRetries() {
        return mNetworkRetries;
    }

    @Override
    public int getMaxDegreeOfParallelism() {
        return mMaxDegreeOfParallelism;
    }

    @Override
    public MobileWeblabCachePolicyType getCachePolicy() {
        return mCachePolicy;
    }

    @Override
    public MobileWeblabServiceEndpoint getEndpoint() {
        return mEndpoint;
    }

    @Override
    public boolean isCleanUpAtInitEnabled() {
        return mCleanUpAtInit;
    }

    @Override
    public boolean isUpdateAtInitEnabled() {
        return mUpdateAtInit;
    }

    @Override
    public String getDirectory() {
        return mDirectory;
    }

    @Override
    public RepositoryType getRepositoryType() {
        return mRepositoryType;
    }
}
