/*
 * Builds an event map the way the JS side would send it and passes it through the React Native
 * module's recordEvent. It then checks that the one collector registered for its event type
 * receives a single Event carrying the map's name, priority, data and counters.
 */
package com.amazon.artnative.metrics;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ARTNativeMetricsModuleTest {
    /** An event map from JS reaches the collector registered for its type, with its maps. */
    @Test
    public void jsEventReachesTheCollectorOfItsType() {
        // The collector below fills this list, and the assertions read it as soon as recordEvent
        // returns, so delivery must happen within that call.
        final List<Event> recorded = new ArrayList<>();
        ARTNativeMetrics metrics = new ARTNativeMetrics();
        metrics.addCollectorToEventType("ENGAGEMENT", new ARTNativeMetricCollector() {
            @Override
            public void recordEvent(Event event) {
                recorded.add(event);
            }

            @Override
            public String getName() {
                return "collector";
            }
        });
        JavaOnlyMap data = new JavaOnlyMap();
        data.putString("page", "home");
        JavaOnlyMap counters = new JavaOnlyMap();
        counters.putInt("clicks", 2);
        JavaOnlyMap map = new JavaOnlyMap();
        map.putString("name", "click");
        map.putString("source", "js");
        // This value selects the collector registered under ENGAGEMENT above, and the priority
        // string HIGH becomes Priority.HIGH.
        map.putString("eventType", "ENGAGEMENT");
        map.putString("priority", "HIGH");
        map.putMap("data", data);
        map.putMap("counters", counters);

        new ARTNativeMetricsModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()), metrics).recordEvent(map);

        assertEquals(1, recorded.size());
        assertEquals("click", recorded.get(0).name);
        assertEquals(Priority.HIGH, recorded.get(0).priority);
        assertEquals("home", recorded.get(0).data.get("page"));
        // The counter is put in as the int 2 and read back as 2.0, so counters arrive as doubles.
        assertEquals(2.0, recorded.get(0).counters.get("clicks"), 0);
    }
}
