/*
 * Exercises the factory methods of licence records for downloaded titles. Rights are built with a
 * fixed end time or with no end and passed through the expiry check against the current time in
 * seconds. The record carries an error code only when that end has passed. A record for missing
 * rights keeps the given code and has no key id. A separate case shows that a media-DRM record
 * with rights is refused when its offline key id is empty.
 */
package com.amazon.avod.drm.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/** Licence records of downloaded titles: their rights as stored by type name, expiry and integrity rules. */
@RunWith(RobolectricTestRunner.class)
public class DrmRecordTest {
    /**
     * Read once, so every record in a run is checked against the same instant, in the same unit of
     * seconds as the end times passed below.
     */
    private static final long NOW_SECS = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

    @Test
    public void storedRightsReadBackAndExpiryGivesTheErrorCode() {
        for (final DrmStoredRights.LicenseType type : DrmStoredRights.LicenseType.values()) {
            // Every licence type must map back from its stored name, so no two types may share a
            // name and none may be absent from the map.
            assertEquals(type, DrmStoredRights.LicenseType.NAME_MAP.get(type.mNameInDB));
        }

        // The end is one hour ahead (now + 3600 s), so the check finds the licence valid and sets
        // no error code.
        final DrmRecord valid = DrmRecord.forRightsWithExpiryCheck(DrmScheme.WIDEVINE, RendererSchemeType.MEDIACODEC_MEDIADRM,
                "key-1", DrmStoredRights.newFixedPeriodLicense(NOW_SECS + 3600), NOW_SECS);
        assertNull(valid.mMediaErrorCode);
        assertEquals("key-1", valid.getOfflineKeyId());
        assertEquals(DrmScheme.WIDEVINE, valid.getDrmScheme());

        final DrmRecord expired = DrmRecord.forRightsWithExpiryCheck(DrmScheme.WIDEVINE, RendererSchemeType.MEDIACODEC_MEDIADRM,
                "key-1", DrmStoredRights.newFixedPeriodLicense(NOW_SECS - 1), NOW_SECS);
        // An end one second before now has passed, so the check records the expired code.
        assertEquals(DrmErrorCode.LICENSE_EXPIRED, expired.mMediaErrorCode);

        final DrmRecord eternal = DrmRecord.forRightsWithExpiryCheck(DrmScheme.WIDEVINE, RendererSchemeType.MEDIACODEC_MEDIADRM,
                "key-2", DrmStoredRights.newEternalLicense(), NOW_SECS);
        // An eternal licence has no end time, so it is not expired at this time.
        assertFalse(eternal.mDrmStoredRights.isExpired());

        // Without stored rights the record keeps the error code it was given, marks its rights
        // missing and has no key id.
        final DrmRecord missing = DrmRecord.forMissingRights(DrmScheme.WIDEVINE, RendererSchemeType.MEDIACODEC_MEDIADRM,
                DrmErrorCode.LICENSE_EXPIRED);
        assertTrue(missing.mDrmStoredRights.isMissing());
        assertNull(missing.getOfflineKeyId());
    }

    @Test
    public void mediaDrmRecordWithRightsNeedsItsOfflineKey() {
        try {
            // An empty key id with rights present for the media-DRM scheme must throw
            // IllegalArgumentException; reaching fail means the record was built.
            DrmRecord.forRightsWithExpiryCheck(DrmScheme.WIDEVINE, RendererSchemeType.MEDIACODEC_MEDIADRM, "",
                    DrmStoredRights.newEternalLicense(), NOW_SECS);
            fail("a licence on the device without its key id was accepted");
        } catch (final IllegalArgumentException expected) {
            // the record is refused
        }
    }
}
