/*
 * Exposes one shared instance through a holder class that the JVM initialises on first use.
 */
package com.amazon.avod.util;

/**
 * Single point of access to the app's {@link BetaConfig}.
 */
public class BetaConfigProvider {
    /**
     * The instance is made when the holder is first used.
     */
    public static class SingletonHolder {
        public static final BetaConfigProvider INSTANCE = new BetaConfigProvider();
    }
}
