package com.amazon.avod.playback.smoothstream;

import static org.junit.Assert.assertEquals;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.AdPositionType;
import com.amazon.avod.playback.session.PlaybackSessionContext;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The timeline of main content and ad items built from an ad plan. */
@RunWith(RobolectricTestRunner.class)
public class AdInsertedManifestTimelineManagerTest {
    /**
     * A plan with a 10s mid-roll at 30s arrives while there is no content session, after a 100s
     * manifest duration was recorded: the timeline is built from the recorded duration.
     */
    @Test
    public void planWithoutContentSessionUsesRecordedManifestDuration() {
        final PlaybackSessionContext noSession = proxy(PlaybackSessionContext.class, "getContentSession", null);
        final AdInsertedManifestTimelineManager manager = new AdInsertedManifestTimelineManager(noSession);
        manager.mManifestDuration = TimeSpan.fromSeconds(100);

        final AdBreak midRoll = (AdBreak) Proxy.newProxyInstance(AdBreak.class.getClassLoader(), new Class<?>[] {AdBreak.class},
                (p, method, args) -> method.getName().equals("getStartTime") ? TimeSpan.fromSeconds(30)
                        : method.getName().equals("getDuration") ? TimeSpan.fromSeconds(10)
                        : method.getName().equals("getAdPositionType") ? AdPositionType.MID_ROLL : null);
        manager.notifyRetrievalComplete(proxy(AdPlan.class, "getBreaks", Collections.singletonList(midRoll)));

        assertEquals(3, manager.mAdInsertedManifestTimelineItems.size());
        assertEquals(TimeSpan.fromSeconds(90), manager.mSessionDuration);
    }

    private static <T> T proxy(final Class<T> type, final String methodName, final Object result) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, method, args) -> method.getName().equals(methodName) ? result : null));
    }
}
