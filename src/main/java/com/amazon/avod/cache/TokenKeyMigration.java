package com.amazon.avod.cache;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.ExecutionException;

/**
 * This class is responsible for migrating old cache entries to the new key/filename format.
 */
public class TokenKeyMigration {
    public static class CacheKeyRenames {
        @SuppressWarnings("SameParameterValue")
        public CacheKeyRenames(final String accountId) {
            // Possibilities are: "" which means there was no account ID
            //                    [account-id] which means an account ID was seen.
            // In this case, use DiskCacheUtils.makeCacheFileName("") as the SHA256 for prior usage.
            DiskCacheUtils.makeCacheFileName("");

            // The name for the empty key is always computed; a null account ID skips the second
            // name.
            if (accountId != null) {
                DiskCacheUtils.makeCacheFileName(accountId);
            }
        }
    }

    /**
     * Completed once with an account ID. Until then, any get on the memoized supplier blocks.
     */
    public final SettableFuture<String> mLastSeenAccountId;

    public TokenKeyMigration() {
        mLastSeenAccountId = SettableFuture.create();

        // Memoized, so the wait and the renames happen at most once, on the first get.
        // getUninterruptibly keeps waiting through interrupts and re-sets the interrupt flag
        // afterwards. A failed future surfaces as RuntimeException, and since a throw is not
        // memoized, a later get tries again.
        final Supplier<CacheKeyRenames> cacheKeyRenamesSupplier = Suppliers.memoize(() -> {
            try {
                return new CacheKeyRenames(Uninterruptibles.getUninterruptibly(mLastSeenAccountId));
            } catch (ExecutionException e) {
                throw new RuntimeException("Why are we here??", e);
            }
        });
        SettableFuture.create();
    }
}
