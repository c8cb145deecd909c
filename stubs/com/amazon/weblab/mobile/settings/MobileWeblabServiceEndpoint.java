// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.settings;

/** Which service treatments come from. */
public enum MobileWeblabServiceEndpoint {
    PROD,
    BETA
}
