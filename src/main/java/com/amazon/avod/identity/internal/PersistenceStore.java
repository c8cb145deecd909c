/*
 * Provides identity-related storage helpers: a static reader that turns any exception from
 * SharedPreferences into null, an initialization latch given the shared Watchdog instance, and an
 * immutable value class holding marketplace, directed id, profile id, current country and VCR
 * strings. The value class normalises empty strings to null, and its string form masks the two
 * ids.
 */
package com.amazon.avod.identity.internal;

import android.content.SharedPreferences;

import com.amazon.avod.threading.Watchdog;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

/**
 * A persistence store for information related to identity.
 */
public class PersistenceStore {

    /**
     * Each store instance owns its own latch, labelled "PersistenceStore" and tied to the Watchdog
     * singleton.
     */
    public final InitializationLatch mInitializationLatch = new InitializationLatch("PersistenceStore",
            Watchdog.SingletonHolder.INSTANCE);

    /**
     * A utility method for safely accessing a string value in the {@link SharedPreferences}. It
     * coalesces all exceptions into a safe null.
     */
    public static String safeReadString(final SharedPreferences preferences, final String key) {
        try {
            // A missing key and a failed read both return null, so callers cannot tell them apart.
            return preferences.getString(key, null);
        } catch (final Exception ex) {
            // Protect the application as a whole from failing because of
            // something encountered while reading the persistence store.
            DLog.exceptionf(ex, "%s caught in %s while reading storage for key=[%s].",
                ex.getClass().getSimpleName(), PersistenceStore.class.getSimpleName(), key);
            return null;
        }
    }

    /**
     * All five fields are final Strings, so a built instance never changes.
     */
    public static class IdentityPersistenceData {

        public final String mAvMarketplace;

        public final String mDirectedId;

        public final String mProfileId;

        public final String mCurrentCountry;

        public final String mVCR;

        public IdentityPersistenceData(final String avMarketplace,
                                final String directedId,
                                final String profileId,
                                final String currentCountry,
                                final String VCR) {
            // emptyToNull makes "" and null equivalent, so each field is either null or a
            // non-empty string.
            mAvMarketplace = Strings.emptyToNull(avMarketplace);
            mDirectedId = Strings.emptyToNull(directedId);
            mProfileId = Strings.emptyToNull(profileId);
            mCurrentCountry = Strings.emptyToNull(currentCountry);
            mVCR = Strings.emptyToNull(VCR);
        }

        @Override
        public String toString() {
            final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(IdentityPersistenceData.class.getSimpleName());
            // Only the directed id and profile id are passed through DLog.maskString; the other
            // three fields are printed as stored.
            stringHelper.add("userId", DLog.maskString(mDirectedId));
            stringHelper.add("profileId", DLog.maskString(mProfileId));
            stringHelper.add("marketplace", mAvMarketplace);
            stringHelper.add("currentCountry", mCurrentCountry);
            stringHelper.add("vcr", mVCR);
            return stringHelper.toString();
        }
    }
}
