// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.settings;

/** How the client runs. */
public interface IMobileWeblabRuntimeConfiguration {
    Interval getTtl();

    int getNetworkRetries();

    int getMaxDegreeOfParallelism();

    MobileWeblabCachePolicyType getCachePolicy();

    MobileWeblabServiceEndpoint getEndpoint();

    boolean isCleanUpAtInitEnabled();

    boolean isUpdateAtInitEnabled();

    String getDirectory();
}
