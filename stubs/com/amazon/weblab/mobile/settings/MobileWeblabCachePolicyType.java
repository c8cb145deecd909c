// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.settings;

/** When cached treatments are refreshed. */
public enum MobileWeblabCachePolicyType {
    AUTO,
    DISABLED,
    ON_FIRST
}
