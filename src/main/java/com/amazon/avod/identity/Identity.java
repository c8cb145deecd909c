/*
 * Keeps the device's current user identity as a process-wide singleton, holding two initialization
 * latches, a refresh lock, a household snapshot, a persistence store, a change broadcaster and a
 * one-thread refresh executor. getHouseholdInfo and refreshIdentitySync both require the main
 * latch to be initialized first. Refreshes are serialized on mRefreshLock. When a refresh fails,
 * the last identity persisted in the store is read back as the fallback.
 */
package com.amazon.avod.identity;

import android.annotation.SuppressLint;

import com.amazon.avod.http.internal.BearerTokenCache;
import com.amazon.avod.identity.internal.IdentityChangeTrigger;
import com.amazon.avod.identity.internal.PersistenceStore;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.Watchdog;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Maintains information about the user currently associated with this device.
 * </p>
 *
 */
public class Identity {

    /** Singleton handle. */
    @SuppressLint("StaticFieldLeak")
    public static class SingletonHolder {
        /**
         * Created eagerly when SingletonHolder is first loaded; volatile so that a reassignment is
         * seen by other threads.
         */
        public static volatile Identity sInstance = new Identity();
    }

    /**
     * A named latch built with the shared Watchdog instance, separate from mInitializationLatch,
     * which the getters check.
     */
    public final InitializationLatch mInitializationMapConnectionLatch;
    public final InitializationLatch mInitializationLatch;
    public final Object mRefreshLock;
    public BearerTokenCache mTokenCache;
    /**
     * The household of the current user, as the sign-in service last reported it.
     */
    public volatile HouseholdInfo mHouseholdInfo;
    public final IdentityChangeBroadcaster mIdentityChangeBroadcaster;
    public final PersistenceStore mPersistenceStore;
    public final ExecutorService mExecutor;

    /**
     * Default constructor.
     */
    public Identity() {
        final IdentityChangeBroadcaster identityChangeBroadcaster = new IdentityChangeBroadcaster();
        final PersistenceStore persistenceStore = new PersistenceStore();
        mInitializationMapConnectionLatch = new InitializationLatch(
                "Identity:MAPConnection",
                Watchdog.SingletonHolder.INSTANCE);
        mInitializationLatch = new InitializationLatch(this);
        mRefreshLock = new Object();
        new HashSet<>();
        mTokenCache = null;

        Preconditions.checkNotNull(identityChangeBroadcaster, "identityChangeBroadcaster");
        mIdentityChangeBroadcaster = identityChangeBroadcaster;

        Preconditions.checkNotNull(persistenceStore, "persistenceStore");
        mPersistenceStore = persistenceStore;

        final ExecutorBuilder builder = ExecutorBuilder.newBuilderFor(this, "Refresh");
        // A fixed pool of one thread, so tasks on mExecutor run one at a time.
        builder.withFixedThreadPoolSize(1);
        builder.allowCoreThreadExpiry(1, TimeUnit.MINUTES);
        mExecutor = builder.build();
    }

    public HouseholdInfo getHouseholdInfo() {
        mInitializationLatch.checkInitialized();
        return mHouseholdInfo;
    }

    /**
     * @return the users registered on the device.
     */
    public ImmutableSet<User> getAllRegisteredUsers() {
        // Goes through getHouseholdInfo, so the latch check applies; if no household has been set
        // yet, mHouseholdInfo is null and this dereference throws NullPointerException.
        return getHouseholdInfo().mRegisteredUsers;
    }

    public boolean isInitialized() {
        return mInitializationLatch.isInitialized();
    }

    public void refreshIdentitySync(final RefreshSource refreshSource) {
        // Holding mRefreshLock serializes concurrent refresh callers, including the broadcast
        // service's NETWORK refreshes.
        synchronized (mRefreshLock) {
            // Checked before the argument, so an uninitialized identity fails even when the source
            // is null.
            mInitializationLatch.checkInitialized();
            Preconditions.checkNotNull(refreshSource, "refreshSource");
            try {
                throw null;
            } catch (final Exception e) {
                DLog.warnf("Failed to refresh users information");
                // Fall back to the last persisted identity
                resolveCurrentAgainstPersistence();
                throw null;
            }
        }
    }

    public final IdentityChangeTrigger resolveCurrentAgainstPersistence() {
        // Reads require the persistence store's own latch, which is separate from this object's
        // latches.
        mPersistenceStore.mInitializationLatch.checkInitialized();
        final String pfmId = PersistenceStore.safeReadString(null, "current_pfm_id");
        final String directedId = PersistenceStore.safeReadString(null, "current_directed_id");
        final String profileId = PersistenceStore.safeReadString(null, "current_profile_id");
        final String country = PersistenceStore.safeReadString(null, "current_country");
        final String vcr = PersistenceStore.safeReadString(null, "vcr");
        final Optional<PersistenceStore.IdentityPersistenceData> lastKnown;
        // A record counts as known when either pfmId or directedId was stored; profile, country
        // and vcr may still be null inside it.
        if (pfmId == null && directedId == null) {
            lastKnown = Optional.absent();
        } else {
            lastKnown = Optional.of(new PersistenceStore.IdentityPersistenceData(pfmId, directedId, profileId, country,
                    vcr));
        }
        DLog.logf("Last known value: %s", lastKnown);
        // Having neither id means nothing was ever persisted, which breaks the expected order of
        // initialization persisting first, so this throws IllegalStateException.
        Preconditions.checkState(lastKnown.isPresent(),
                "Identity initialization should have persisted data at least once by now.");
        final PersistenceStore.IdentityPersistenceData data = lastKnown.get();
        throw null;
    }

    public enum RefreshSource {
        NETWORK,
        LOCAL,
        APP
    }
}
