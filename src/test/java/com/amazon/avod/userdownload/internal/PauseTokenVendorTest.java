/*
 * Checks that the vendor tracks each held pause token by its cause, that releasing one token twice
 * leaves the other token held, and that it reports no tokens once all are released.
 */
package com.amazon.avod.userdownload.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The download queue waits while any pause token is held, and names the causes it waits for. */
@RunWith(RobolectricTestRunner.class)
public class PauseTokenVendorTest {
    @Test
    public void queueWaitsUntilEveryTokenIsReleased() {
        final PauseTokenVendor vendor = new PauseTokenVendor();
        final PauseToken storage = vendor.requestToken(PauseCause.EXTERNAL_STORAGE_STATE_UNKNOWN);
        final PauseToken migration = vendor.requestToken(PauseCause.SYNCHRONOUS_DOWNLOAD_MIGRATION);
        // Two tokens with different causes are both reported while held.
        assertEquals(ImmutableSet.of(PauseCause.EXTERNAL_STORAGE_STATE_UNKNOWN, PauseCause.SYNCHRONOUS_DOWNLOAD_MIGRATION),
                vendor.getVendedTokenCauses());

        vendor.releaseToken(storage);
        // The second release of the same token must not release the migration token.
        vendor.releaseToken(storage);
        assertTrue(vendor.hasAnyVendedTokens());
        assertEquals(ImmutableSet.of(PauseCause.SYNCHRONOUS_DOWNLOAD_MIGRATION), vendor.getVendedTokenCauses());

        vendor.releaseToken(migration);
        // The vendor reports no tokens only after the last held token is released.
        assertFalse(vendor.hasAnyVendedTokens());
    }
}
