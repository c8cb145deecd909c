// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.service;

/** The service stage treatments are read from; requests name every stage but production. */
public enum MobileWeblabDomain {
    PROD("prod"),
    BETA("beta");

    public final String domainValue;

    MobileWeblabDomain(String domainValue) {
        this.domainValue = domainValue;
    }
}
