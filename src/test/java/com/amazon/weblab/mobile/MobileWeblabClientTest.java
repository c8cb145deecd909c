/*
 * Builds clients that register one weblab with default treatment C, some on an empty folder and
 * some on a folder holding a written backup, and checks which treatment each reports. The cached
 * T1 is reported when the backup's session matches the client's, and the default C when it does
 * not. It also covers a trigger on a default treatment and a lookup of an unregistered name.
 */
package com.amazon.weblab.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.repository.FileStorage;
import com.amazon.weblab.mobile.repository.StorageEntity;
import com.amazon.weblab.mobile.service.MobileWeblabDomain;
import com.amazon.weblab.mobile.settings.MobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.MobileWeblabOS;
import com.amazon.weblab.mobile.settings.MobileWeblabRuntimeConfiguration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

/** Treatments come from the registered defaults and the cache of the same session; triggers. */
@RunWith(RobolectricTestRunner.class)
public class MobileWeblabClientTest {
    private static final String WEBLAB = "TEST_WEBLAB_1";

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * The client id also keys its file storage, so a client reads the backup that cached wrote
     * under the same id; dir is the folder of that storage.
     */
    private IMobileWeblabClient client(String id, String sessionId, File dir) {
        final MobileWeblabClientAttributes attributes = new MobileWeblabClientAttributes(id, "app", "1.0",
                MobileWeblabOS.ANDROID, "35", MobileWeblabDomain.PROD);
        // Registers the weblab with C as the treatment to report when no cached assignment
        // applies.
        attributes.addWeblab(WEBLAB, "C");
        final MobileWeblabRuntimeConfiguration configuration = new MobileWeblabRuntimeConfiguration(
                MobileWeblabRuntimeConfiguration.DEFAULT_TTL, 1, 4, MobileWeblabRuntimeConfiguration.DEFAULT_CACHE_POLICY,
                MobileWeblabRuntimeConfiguration.DEFAULT_ENDPOINT, false, false,
                MobileWeblabRuntimeConfiguration.DEFAULT_REPOSITORY_TYPE, dir.getPath());
        return MobileWeblabClientFactory.createMobileWeblabClient(attributes, configuration, sessionId, "MP1", null,
                RuntimeEnvironment.getApplication());
    }

    private File cached(String id) throws Exception {
        final File dir = mTemp.newFolder();
        // The assignment is stamped now and expires 86400000 ms, one day, later, so it is still a
        // day from expiry when the clients read it.
        final long now = System.currentTimeMillis();
        new FileStorage(dir.getPath(), id).writeBackup(new StorageEntity("1.0", new SessionInfo("s1", "MP1"),
                Collections.singletonMap(WEBLAB, new TreatmentAssignment(WEBLAB, "T1", "v7", now, now + 86400000L, true, now))));
        return dir;
    }

    @Test
    public void treatmentsComeFromDefaultsAndTheCacheOfTheSameSession() throws Exception {
        final IMobileWeblabClient fresh = client("fresh", "s1", mTemp.newFolder());
        assertEquals("C", fresh.getWeblab(WEBLAB).getTreatmentAssignment());
        // Triggering a treatment that came from the registered default reports OVERRIDDEN.
        assertEquals(MobileWeblabTriggerResult.OVERRIDDEN, fresh.getWeblab(WEBLAB).recordTrigger().get());
        // A name never registered through addWeblab throws instead of giving a default.
        assertThrows(IllegalStateException.class, () -> fresh.getWeblab("OTHER_WEBLAB_2"));

        assertEquals("T1", client("same", "s1", cached("same")).getWeblab(WEBLAB).getTreatmentAssignment());
        // The backup is the same, but the client's session s2 differs from its s1, so the
        // registered C is reported instead of T1.
        assertEquals("C", client("flipped", "s2", cached("flipped")).getWeblab(WEBLAB).getTreatmentAssignment());
    }
}
