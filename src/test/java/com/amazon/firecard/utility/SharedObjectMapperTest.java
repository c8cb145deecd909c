/*
 * Checks that the shared mapper writes a list with its type id and reads it back equal, and that
 * JSON whose type id names java.net.URL, directly or as a list's element type, fails to read.
 */
package com.amazon.firecard.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

public class SharedObjectMapperTest {
    @Test
    public void onlyAllowedTypeIdsAreRead() throws Exception {
        ObjectMapper mapper = SharedObjectMapper.instance();
        String written = mapper.writerFor(Object.class).writeValueAsString(new ArrayList<>(Collections.singletonList("a")));
        assertEquals(Collections.singletonList("a"), mapper.readValue(written, Object.class));

        for (String json : new String[] {"[\"java.net.URL\",\"http://x\"]",
                "[\"java.util.ArrayList<java.net.URL>\",[\"http://x\"]]"}) {
            try {
                mapper.readValue(json, Object.class);
                // Getting here means the JSON was read, which fails the test.
                fail("read " + json);
            } catch (IllegalArgumentException | java.io.IOException expected) {
                // refused
            }
        }
    }
}
