/*
 * Hands out pause tokens, each pairing a fresh Object key with a PauseCause, and tracks them under
 * one lock until they are released. requestToken records every token in two maps: its cause keyed
 * by the inner Object, and a guard keyed weakly by the token itself. releaseToken removes both
 * entries and marks the guard released, while hasAnyVendedTokens and getVendedTokenCauses read
 * only the causes map. A guard whose token was never released reports its allocation site when it
 * is finalized.
 */
package com.amazon.avod.userdownload.internal;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.threading.UIThreadUtils;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Throwables2;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;

/**
 * Vends and tracks {@link PauseToken}s.
 */
public class PauseTokenVendor {
    /**
     * One monitor guards both maps, so a token's two entries are always added and removed
     * together.
     */
    public final Object mLock = new Object();

    @GuardedBy("mLock")
    public final Map<Object, PauseCause> mVendedTokenCauses;
    
    @GuardedBy("mLock")
    public final Map<PauseToken, PauseTokenGuard> mVendedTokenGuard;

    public PauseTokenVendor(){
        mVendedTokenCauses = new HashMap<>();
        // Weak keys mean a token callers no longer reference stops keeping its entry alive, which
        // lets the guard value be collected and finalized.
        mVendedTokenGuard = new WeakHashMap<>();
    }

    public boolean hasAnyVendedTokens(){
        synchronized (mLock){
            return !mVendedTokenCauses.isEmpty();
        }
    }

    public void releaseToken(@Nonnull final PauseToken token){
        checkNotNull(token, "token");

        synchronized (mLock) {
            // Yields null for a token that was never vended or was already released, which takes
            // the unknown branch, so releasing twice only logs.
            final PauseTokenGuard guard = mVendedTokenGuard.remove(token);
            mVendedTokenCauses.remove(token.mToken);

            if (guard != null) {
                // Marked before the guard can be finalized, so its finalizer stays silent for
                // released tokens.
                guard.mWasReleased = true;
                DLog.logf("DWNLD_SDK Released pause token with cause %s", token.mCause);
            } else {
                DLog.logf("DWNLD_SDK Tried to release unknown pause token with cause %s", token.mCause);
            }
        }
    }

    /**
     * @return the causes of the tokens vended and not yet released
     */
    public ImmutableSet<PauseCause> getVendedTokenCauses() {
        synchronized (mLock) {
            // Values collapse into a set, so two live tokens with the same cause give one entry.
            return ImmutableSet.copyOf(mVendedTokenCauses.values());
        }
    }

    public PauseToken requestToken(@Nonnull final PauseCause cause){
        checkNotNull(cause, "cause");

        synchronized (mLock) {
            // A new Object per request gives each token its own key in the causes map even when
            // causes repeat.
            final PauseToken token = new PauseToken(new Object(), cause);
            mVendedTokenGuard.put(token, new PauseTokenGuard(token));
            mVendedTokenCauses.put(token.mToken, token.mCause);

            DLog.logf("DWNLD_SDK Vended new pause token with cause %s", token.mCause);

            return token;
        }
    }

    /**
     * Reports tokens that are garbage collected without having been released.
     */
    public static class PauseTokenGuard {
        public volatile boolean mWasReleased = false;

        public final Throwable mAllocationSite;

        public PauseTokenGuard(final PauseToken token) {
            // The stack is captured now, on the requesting thread, because the finalizer later
            // runs without that call stack.
            this.mAllocationSite = new RuntimeException(String.format(Locale.US, "PauseToken allocated here: %s", token));
        }

        @Override
        public void finalize() throws Throwable {
            try {
                if (!this.mWasReleased) {
                    // A RuntimeException thrown from here is caught below and reported instead of
                    // escaping the finalizer.
                    Throwables2.propagateIfWeakMode(this.mAllocationSite);
                }
            } catch (final RuntimeException e) {
                UIThreadUtils.reportException(e);
            } finally {
                // Runs in finally so the superclass finalizer is reached even if reporting throws.
                super.finalize();
            }
        }
    }
}
