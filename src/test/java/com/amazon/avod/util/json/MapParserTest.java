/*
 * Checks that parsing a map with enum keys from a stream skips an unknown key's nested object
 * whole and leaves the parser at the end of the outer object.
 */
package com.amazon.avod.util.json;

import static org.junit.Assert.assertEquals;

import com.amazon.urlvending.types.UrlSetsMapKey;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Maps read from a stream with keys that must name an enum value. */
@RunWith(RobolectricTestRunner.class)
public class MapParserTest {
    /** An unknown key's object value is skipped whole; its fields do not become entries of the map. */
    @Test
    public void unknownKeyWithObjectValueIsSkipped() throws Exception {
        // The nested object has its own Cdn field, which must not become an entry.
        final JsonParser jp = new JsonFactory().createParser("{\"Other\":{\"Cdn\":\"x\"},\"Cdn\":\"a\"}");
        // The parser starts on the opening brace, which is the token parse is given.
        jp.nextToken();

        assertEquals(ImmutableMap.of(UrlSetsMapKey.Cdn, "a"),
                MapParser.newParser(new EnumParser<>(UrlSetsMapKey.class), SimpleParsers.StringParser.INSTANCE).parse(jp));
        assertEquals(JsonToken.END_OBJECT, jp.getCurrentToken());
        // Nothing follows the outer object, so the nested object was consumed exactly.
        assertEquals(null, jp.nextToken());
    }
}
