// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.settings;

/** The operating system sent with requests. */
public enum MobileWeblabOS {
    ANDROID("Android"),
    FIRE_OS("FireOS");

    public final String value;

    MobileWeblabOS(String value) {
        this.value = value;
    }
}
