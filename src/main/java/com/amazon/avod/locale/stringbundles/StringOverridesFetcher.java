/*
 * Builds a fetcher from the LocalizationConfig, NetworkConnectionManager and SystemLocaleTracker
 * singletons. The constructor checks that each is non-null and keeps the config and the connection
 * manager. It also creates an InitializationLatch bound to this instance. Three locale-set fields
 * start as null, and a separate lock object is created alongside them.
 */
package com.amazon.avod.locale.stringbundles;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.locale.internal.LocalizationConfig;
import com.amazon.avod.locale.internal.SystemLocaleTracker;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;

public class StringOverridesFetcher {

    public final InitializationLatch mInitializationLatch;
    public final LocalizationConfig mLocalizationConfig;
    public final NetworkConnectionManager mNetworkConnectionManager;

    public Object mSupportedLocalesLock = new Object();
    public ImmutableSet<Locale> mSupportedLocales = null;
    public ImmutableSet<Locale> mCachedServerSpecifiedSupportedLocales = null;
    public ImmutableSet<Locale> mCachedLocalesWithStrings = null;

    public StringOverridesFetcher() {
        LocalizationConfig localizationConfig = LocalizationConfig.getInstance();
        NetworkConnectionManager networkConnectionManager = NetworkConnectionManager.getInstance();
        SystemLocaleTracker systemLocaleTracker = SystemLocaleTracker.SingletonHolder.sInstance;

        // The latch is created before the dependency checks, so it already exists when a check
        // throws.
        this.mInitializationLatch = new InitializationLatch(this);

        // A null singleton fails here with a NullPointerException naming the dependency.
        Preconditions.checkNotNull(localizationConfig, "localizationConfig");
        this.mLocalizationConfig = localizationConfig;
        Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        this.mNetworkConnectionManager = networkConnectionManager;
        Preconditions.checkNotNull(systemLocaleTracker, "systemLocaleTracker");
    }


}
