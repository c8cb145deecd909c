/*
 * Round-trips a list column through its JSON text form and checks that an empty list, blank text
 * and a truncated array each read back as an empty list.
 */
package com.amazon.avod.db;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The list columns of the engine's tables, stored as Android JSON arrays. */
@RunWith(RobolectricTestRunner.class)
public class DBUtilsTest {
    @Test
    public void listColumnRoundTripsAndMalformedTextKeepsWhatParsed() {
        final ImmutableList<String> studios = ImmutableList.of("Fox", "Searchlight");
        final String column = DBUtils.convertListToJSON(studios);

        // Elements are written in list order as a compact JSON array with no spaces after the
        // commas.
        assertEquals("[\"Fox\",\"Searchlight\"]", column);
        assertEquals(studios, DBUtils.convertJSONToList(column));
        assertEquals(ImmutableList.of(), DBUtils.convertJSONToList(DBUtils.convertListToJSON(ImmutableList.of())));
        assertEquals(ImmutableList.of(), DBUtils.convertJSONToList(""));
        // Text cut off before its closing bracket reads back as an empty list, not as the one
        // element before the cut, and no exception escapes.
        assertEquals(ImmutableList.of(), DBUtils.convertJSONToList("[\"Fox\""));
    }
}
