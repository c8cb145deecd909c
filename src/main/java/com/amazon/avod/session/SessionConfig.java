/*
 * Declares the session-id settings: an internally stored cached id with a null default, a
 * server-controlled sync interval defaulting to one day (86,400,000 ms), and an internal
 * last-updated time defaulting to -1. Only the cached id is kept in a field. ServiceSessionManager
 * reads it through the shared SingletonHolder instance.
 */
package com.amazon.avod.session;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class SessionConfig extends ServerConfigBase {
    // Default is one day in milliseconds
    private static final long DEFAULT_SESSION_ID_SYNC_INTERVAL_MS = TimeUnit.DAYS.toMillis(1);

    private static final long DEFAULT_SESSION_ID_LAST_UPDATED_TIME_MS = -1;

    @Nonnull
    public ConfigurationValue<String> mCachedSessionId;

    public SessionConfig() {
        mCachedSessionId = newStringConfigValue("CachedSessionId", null, ConfigType.INTERNAL);
        newLongConfigValue("SessionIdSyncIntervalMs", DEFAULT_SESSION_ID_SYNC_INTERVAL_MS, ConfigType.SERVER);
        newLongConfigValue("SessionIdLastUpdatedTimeMs", DEFAULT_SESSION_ID_LAST_UPDATED_TIME_MS, ConfigType.INTERNAL);
    }

    public static class SingletonHolder {
        @Nonnull
        public static final SessionConfig INSTANCE = new SessionConfig();

        private SingletonHolder() { }
    }
}
