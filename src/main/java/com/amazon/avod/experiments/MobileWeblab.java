package com.amazon.avod.experiments;

import com.amazon.avod.experiments.override.PersistentOverride;
import com.amazon.avod.experiments.override.ServerConfigClampOverride;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** Abstraction around a server-config driven decision, with last fetched Treatment cached in memory. */
public class MobileWeblab {

    public final String mName;
    public final WeblabTreatment mDefaultTreatment;
    public final boolean mShouldPersistForAppLifeCycle;
    public final ServerConfigClampOverride mServerConfigClampOverride;
    public final PersistentOverride mDebugOverride;

    public final WeblabClientProxyProvider mWeblabClientProxyProvider;
    public final AtomicReference<TreatmentFetchResult> mFetchResult;

    /**
     * Creates a weblab defaulting to treatment C, cached for the app life cycle.
     *
     * @param name WeblabName. Can't be null.
     */
    public MobileWeblab(final String name) {
        final WeblabTreatment defaultTreatment = WeblabTreatment.C;
        final ServerConfigClampOverride serverConfigClampOverride = new ServerConfigClampOverride();
        final PersistentOverride debugOverride = new PersistentOverride(name, "debugOrQaHooks");
        final WeblabClientProxyProvider weblabClientProxyProvider = WeblabClientProxyProvider.Holder.INSTANCE;

        // Null means no result is cached yet; getResult stores the first resolved result here.
        mFetchResult = new AtomicReference<TreatmentFetchResult>(null);

        mName = Preconditions.checkNotNull(name, "name");
        mDefaultTreatment = Preconditions.checkNotNull(defaultTreatment, "defaultTreatment");
        // Always true in this constructor, so getResult always caches.
        mShouldPersistForAppLifeCycle = true;
        mServerConfigClampOverride = Preconditions.checkNotNull(serverConfigClampOverride, "serverConfigClampOverride");
        mDebugOverride = Preconditions.checkNotNull(debugOverride, "debugOverride");

        mWeblabClientProxyProvider = Preconditions.checkNotNull(weblabClientProxyProvider, "weblabClientProxyProvider");
    }

    /**
     * Resolves the current Treatment, in order of precedence:
     * 1) From the debug override (also used when accessed before initialization).
     * 2) From clamped weblab server value.
     * 3) From the weblab client proxy.
     *
     * @return The freshly resolved result of the weblab.
     */
    public final TreatmentFetchResult fetchResult() {
        // Guard early weblab access.
        // This is generally an initialization bug that will need to be fixed, as early access would
        // limit the application operation. This guard ensures even if mistake happens, app works.
        if (!mWeblabClientProxyProvider.mInitLatch.isInitialized()) {
            Preconditions2.failWeakly(
                    "Early weblab access for [%s] - this weblab may be stuck returning the default treatment.", mName);
            // Before initialization this returns the override treatment even when the override is
            // disabled, and marks it as overridden.
            return new TreatmentFetchResult(mDebugOverride.mTreatmentOverride.getValue(), true, "AccessedTooEarly");
        }

        if (mDebugOverride.mTreatmentOverrideEnabled.getValue()) {
            return new TreatmentFetchResult(mDebugOverride.mTreatmentOverride.getValue(), true, "DebugOverride");
        }

        // For name "X" the key is "Weblab_clamp_X". Locale.US keeps the key independent of the
        // device locale. A null value means no clamp is set.
        final String clampedTreatment = mServerConfigClampOverride.newStringConfigValue(
                String.format(Locale.US, "Weblab_clamp_%s", mName), null).getValue();
        Optional<WeblabTreatment> clampedMappedTreatment = Optional.absent();
        // Matching ignores case. A null or unmatched string leaves the Optional absent and falls
        // through to the client proxy.
        for (final WeblabTreatment treatment : WeblabTreatment.values()) {
            if (treatment.mValue.equalsIgnoreCase(clampedTreatment)) {
                clampedMappedTreatment = Optional.of(treatment);
                break;
            }
        }

        if (clampedMappedTreatment.isPresent()) {
            return new TreatmentFetchResult(clampedMappedTreatment.get(), true, "Clamp");
        }

        final WeblabClientProxy clientProxy;
        // Only the reference read is locked; the proxy call runs outside the lock so it does not
        // hold up other readers.
        synchronized (mWeblabClientProxyProvider.mClientProxyLock) {
            clientProxy = mWeblabClientProxyProvider.mClientProxy;
        }
        return clientProxy.fetchResult(mName, mDefaultTreatment);
    }

    public WeblabTreatment getCurrentTreatment() {
        return getResult().treatment;
    }

    public final TreatmentFetchResult getResult() {
        if (!mShouldPersistForAppLifeCycle) {
            return fetchResult();
        }

        // fetchResult() runs on every call, even once a result is cached. Only the first stored
        // result is kept, so an AccessedTooEarly result stays for the object's lifetime.
        mFetchResult.compareAndSet(null, fetchResult());

        return mFetchResult.get();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("name", mName)
                .add("defaultTreatment", mDefaultTreatment)
                .add("shouldPersistForAppLifeCycle", mShouldPersistForAppLifeCycle)
                .add("fetchResult", mFetchResult.get())
                .toString();
    }

    public void trigger() {
        // Does nothing before initialization.
        if (mWeblabClientProxyProvider.mInitLatch.isInitialized()) {
            final WeblabClientProxy clientProxy;
            synchronized (mWeblabClientProxyProvider.mClientProxyLock) {
                clientProxy = mWeblabClientProxyProvider.mClientProxy;
            }
            // Both values come from the same cached result, so the reported treatment matches what
            // callers received.
            clientProxy.trigger(mName, getResult().isConfigOverridden,
                    getCurrentTreatment());
        }
    }
}
