/*
 * Tracks, per alias, when a third-party registration check last ran, keeping the time in local
 * storage, and answers whether another check is due. Callers ask isRegistrationCheckDue, then
 * record the check with setLastRegistrationCheckTime; while the SSO platform is disabled, no check
 * is due and nothing is recorded.
 */
package com.amazon.identity.auth.device.token;

import android.content.Context;

import com.amazon.identity.auth.device.framework.ContextHelper;
import com.amazon.identity.auth.device.framework.SsoPlatformService;
import com.amazon.identity.auth.device.storage.LocalStorage;
import com.amazon.identity.auth.device.utils.ParseUtils;
import com.amazon.identity.auth.device.utils.TimeUtils;

import java.util.concurrent.TimeUnit;

public class ThirdPartyRegistrationTimer {
    private static final long registrationCheckIntervalMillis = TimeUtils.convert(1L, TimeUnit.MILLISECONDS);

    private final SsoPlatformService ssoPlatform;
    private final LocalStorage storage;

    public ThirdPartyRegistrationTimer(final Context context, final LocalStorage localStorage) {
        ssoPlatform = (SsoPlatformService) ContextHelper.getApplicationContext(context).getSystemService("sso_platform");
        this.storage = localStorage;
    }

    public boolean isRegistrationCheckDue(final String alias) {
        synchronized(this) {
            if (ssoPlatform.isDisabled()) {
                return false;
            }

            final Long lastCheck = getLastRegistrationCheckTime(alias);
            // A missing stored time means no check was ever recorded for this alias, so one is due
            // at once.
            if (lastCheck == null) {
                return true;
            }

            // For example, a stored 1000 and a current time of 1500 give 500 ms, which is due only
            // if the interval is 500 ms or less.
            final long timeSinceLastCheckMillis = System.currentTimeMillis() - lastCheck.longValue();
            return timeSinceLastCheckMillis >= registrationCheckIntervalMillis;
        }
    }

    public Long getLastRegistrationCheckTime(final String alias) {
        final String lastCheckTimeString = this.storage.getString(alias, "3PLastRegistrationCheckTimeKey");
        if (lastCheckTimeString == null) {
            return null;
        }
        return ParseUtils.parseLong(lastCheckTimeString);
    }

    public void setLastRegistrationCheckTime(final String alias) {
        if (!ssoPlatform.isDisabled()) {
            // Stores the current wall-clock milliseconds as a decimal string, the form that
            // getLastRegistrationCheckTime parses back.
            storage.putString(alias, "3PLastRegistrationCheckTimeKey", Long.toString(System.currentTimeMillis()));
        }
    }
}
