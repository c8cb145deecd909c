package com.amazon.avod.util;

/**
 * This is a no-op version of {@link BetaConfig}, which never reports an internal beta.
 */
public class NoOpBetaConfig implements BetaConfig {

    /**
     * The holder class is initialized on first access, which creates the single instance at that
     * point.
     */
    public static class SingletonHolder {
        public static final NoOpBetaConfig INSTANCE = new NoOpBetaConfig();

        private SingletonHolder() { }
    }

    /**
     * Private so that SingletonHolder.INSTANCE is the only instance.
     */
    private NoOpBetaConfig() { }

    @Override
    public boolean isInternalBeta() {
        return false;
    }

}
