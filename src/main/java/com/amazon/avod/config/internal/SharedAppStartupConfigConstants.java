package com.amazon.avod.config.internal;

import java.util.concurrent.TimeUnit;

/**
 * Constants for {@link SharedAppStartupConfig}s.
 */
public class SharedAppStartupConfigConstants {
    // Default config expiry time, 1 hour.
    public static final long DEFAULT_EXPIRY_TIME = TimeUnit.MINUTES.toMillis(60);
}
