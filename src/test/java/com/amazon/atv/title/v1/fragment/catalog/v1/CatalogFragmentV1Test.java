/*
 * Parses one catalog fragment JSON holding id, version, title, type and synopsis, once from a
 * streaming parser and once from a tree, and expects the same synopsis text from each.
 */
package com.amazon.atv.title.v1.fragment.catalog.v1;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

/** The synopsis of a catalog fragment is read by both parse paths. */
public class CatalogFragmentV1Test {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    public void synopsisIsParsed() throws Exception {
        final String json = "{\"id\":\"amzn1.dv.gti.1\",\"version\":\"1\",\"title\":\"Film\",\"type\":\"MOVIE\",\"synopsis\":\"A story.\"}";
        final JsonParser jsonParser = MAPPER.getFactory().createParser(json);
        jsonParser.nextToken();
        // synopsis is an optional value, and orNull gives null when it was not parsed, which would
        // fail the comparison.
        assertEquals("A story.", new CatalogFragmentV1.Parser(MAPPER).parse(jsonParser).synopsis.orNull());
        assertEquals("A story.", new CatalogFragmentV1.Parser(MAPPER).parse(MAPPER.readTree(json)).synopsis.orNull());
    }
}
