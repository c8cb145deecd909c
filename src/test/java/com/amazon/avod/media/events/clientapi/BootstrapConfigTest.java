/*
 * Parses the bootstrap and update answers with the shared JacksonCache mapper. The unknown
 * top-level field is ignored rather than failing the read. Batching and retry fill their own
 * objects, and the events map is keyed by MediaEventType. An event type given only forceDispatch
 * still reports enabled, while one given enabled false reports false. An update answer without
 * batching leaves getBatching() null.
 */
package com.amazon.avod.media.events.clientapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.media.events.model.MediaEvent;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

/** The event service's bootstrap answer: batching, retry back-off and per event type settings. */
public class BootstrapConfigTest {
    @Test
    public void bootstrapAnswerParsesAndAbsentPartsStayUnset() throws Exception {
        final ObjectMapper mapper = JacksonCache.OBJECT_MAPPER;
        final BootstrapConfig config = mapper.readValue("{\"appInstanceId\":\"app-1\",\"unknown\":1,"
                + "\"batching\":{\"appInstanceId\":\"app-1\",\"depth\":50,\"period\":30000,\"jitter\":true},"
                + "\"retry\":{\"modifier\":2,\"jitter\":5,\"max\":60},"
                + "\"events\":{\"Playback\":{\"forceDispatch\":true},\"Weblab\":{\"enabled\":false}}}",
                BootstrapConfig.class);

        assertEquals("app-1", config.getAppInstanceId());
        assertEquals(50, config.getBatching().getDepth());
        // The period comes back boxed, hence the longValue() call.
        assertEquals(30000L, config.getBatching().getPeriod().longValue());
        assertEquals(60, config.getRetry().getMax());
        final EventConfig playback = config.getEventConfig().get(MediaEvent.MediaEventType.Playback);
        // enabled is absent for Playback, yet it reads true.
        assertTrue(playback.getEnabled());
        assertTrue(playback.getForceDispatch());
        assertFalse(config.getEventConfig().get(MediaEvent.MediaEventType.Weblab).getEnabled());

        final UpdateConfig update = mapper.readValue("{\"retry\":{\"modifier\":1,\"jitter\":0,\"max\":10}}", UpdateConfig.class);
        // Absent parts are null rather than objects filled with defaults.
        assertNull(update.getBatching());
        assertEquals(10, update.getRetry().getMax());
    }
}
