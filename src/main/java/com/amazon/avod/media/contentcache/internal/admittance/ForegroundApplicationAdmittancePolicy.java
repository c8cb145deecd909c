/*
 * Reads the running processes from the ActivityManager on every request. It refuses caching while
 * any foreground process lies outside the allowed name prefixes. With the switch off, or without
 * an ActivityManager or a process list, it always admits.
 */
package com.amazon.avod.media.contentcache.internal.admittance;

import android.app.ActivityManager;
import android.content.Context;

import com.amazon.avod.media.contentcache.internal.CacheConfig;
import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * When the cache config blocks caching while another application is in the foreground, refuses
 * records while a foreground process's name starts with none of the allowed prefixes.
 */
public class ForegroundApplicationAdmittancePolicy implements AdmittancePolicy {
    public final ActivityManager mActivityManager;
    /**
     * Taken from the shared cache config instance rather than passed in.
     */
    public final CacheConfig mConfig = CacheConfig.INSTANCE;

    public ForegroundApplicationAdmittancePolicy(final Context appContext) {
        Preconditions.checkNotNull(appContext, "appContext");
        mActivityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Override
    public AdmittancePolicyResult canAdmit(final WritableCacheRecord nodeToCache) {
        if (!mConfig.mShouldBlockCachingOnForegroundApplication.getValue() || mActivityManager == null) {
            return AdmittancePolicyResult.ALLOWED;
        }
        final List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
        if (processes == null) {
            return AdmittancePolicyResult.ALLOWED;
        }
        for (final ActivityManager.RunningAppProcessInfo process : processes) {
            // Every foreground process in the list must pass, so a single foreground process
            // without an allowed prefix refuses the record.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && !isAllowed(process.processName)) {
                return AdmittancePolicyResult.DENIED_CACHING_NOT_PERMITTED;
            }
        }
        return AdmittancePolicyResult.ALLOWED;
    }

    private boolean isAllowed(final String processName) {
        for (final String prefix : mConfig.mForegroundApplicationPrefixWhitelist.getValue()) {
            // A process without a name never matches, and an empty prefix list makes every
            // foreground process disallowed.
            if (processName != null && processName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
