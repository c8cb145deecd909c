/*
 * Checks a listener whose background notice is delayed by 500 ms, through a screen change while
 * backgrounded and a quick return to the foreground. It must see the inactive-in-background state
 * and the return, and no later background callback.
 */
package com.amazon.avod.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Visibility callbacks of a listener that delays its background notification. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationVisibilityTrackerTest {
    /** A screen change while backgrounded does not keep a quick return to the foreground from cancelling the delayed background callback. */
    @Test
    public void quickReturnAfterScreenChangeCancelsDelayedBackgroundCallback() {
        final ApplicationVisibilityTracker tracker = new ApplicationVisibilityTracker();
        tracker.initializeOnAppCreate(RuntimeEnvironment.getApplication());
        tracker.transitionTo(ApplicationVisibility.DEVICE_ACTIVE_IN_FOREGROUND);
        final List<ApplicationVisibility> seen = new ArrayList<>();
        // Adding the listener calls it at once with the current state; idling delivers that call,
        // and clearing drops it.
        tracker.addAppVisibilityListenerWithImmediateCallback((oldVisibility, newVisibility) -> seen.add(newVisibility), 500L);
        shadowOf(Looper.getMainLooper()).idle();
        seen.clear();

        tracker.transitionTo(ApplicationVisibility.DEVICE_ACTIVE_IN_BACKGROUND);
        tracker.transitionTo(ApplicationVisibility.DEVICE_INACTIVE_IN_BACKGROUND);
        // idle runs only tasks that are already due; the main looper's clock does not advance.
        shadowOf(Looper.getMainLooper()).idle();
        tracker.transitionTo(ApplicationVisibility.DEVICE_INACTIVE_IN_FOREGROUND);
        // One second is past the 500 ms delay, so a delayed background callback that was still
        // scheduled would run here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(Arrays.asList(ApplicationVisibility.DEVICE_INACTIVE_IN_BACKGROUND,
                ApplicationVisibility.DEVICE_INACTIVE_IN_FOREGROUND), seen);
    }
}
