package com.amazon.avod.ads.api;

/**
 * Types of ad creatives.
 */
public enum CreativeType {
    /**
     * Linear ad creative
     */
    linear,

    /**
     * Non-linear overlay ad creative
     */
    nonlinear,

    /**
     * Companion ad creative
     */
    companion
}
