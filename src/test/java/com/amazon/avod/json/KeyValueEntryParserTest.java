/*
 * Checks that the key/value entry parser reads an array of entries into a map and skips a nested
 * object inside an entry instead of taking its key and value fields.
 */
package com.amazon.avod.json;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Key/value entries of a config object are read into a map. */
@RunWith(RobolectricTestRunner.class)
public class KeyValueEntryParserTest {
    /** An entry field holding an object is skipped whole; its fields do not replace the entry's key and value. */
    @Test
    public void nestedObjectInEntryIsSkipped() throws Exception {
        final JsonParser jp = new JsonFactory().createParser("{\"values\":["
                + "{\"key\":\"a\",\"meta\":{\"key\":\"x\",\"value\":\"y\"},\"value\":\"1\"},"
                + "{\"key\":\"b\",\"value\":\"2\"}]}");
        // Puts the parser on the outer START_OBJECT token, where parse expects to begin.
        jp.nextToken();

        // Entry a keeps the pair a and 1, even though its nested object also holds key and value
        // fields.
        assertEquals(ImmutableMap.of("a", "1", "b", "2"), new KeyValueEntryParser().parse(jp));
    }
}
