/*
 * Asks one thing: whether the running build is an internal beta.
 */
package com.amazon.avod.util;

/**
 * Whether this is an internal beta build.
 */
public interface BetaConfig {
    boolean isInternalBeta();
}
