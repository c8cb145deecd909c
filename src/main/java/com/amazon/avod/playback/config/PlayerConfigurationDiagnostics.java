package com.amazon.avod.playback.config;

/**
 * Configuration class to help in debugging of configuration changes.
 */
public class PlayerConfigurationDiagnostics {

    /**
     * The class has no fields or methods, and its constructor is not private, so other instances
     * can still be created.
     */
    public static final class SingletonHolder {
        public static final PlayerConfigurationDiagnostics INSTANCE = new PlayerConfigurationDiagnostics();

        private SingletonHolder() {}
    }
}
