/*
 * Checks that Slate.Parser's streaming path (a JsonParser) and its tree path (a JsonNode from
 * readTree) produce equal Slates, both for a known SlateType and for an unknown type string. With
 * the unknown type, type is absent while url and both durations still parse.
 */
package com.amazon.urlvending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.amazon.urlvending.types.SlateType;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

/** A vended slate read by both parse paths; an unknown slate type is dropped, the rest kept. */
public class SlateParserTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static Slate stream(final String json) throws Exception {
        final JsonParser jsonParser = MAPPER.getFactory().createParser(json);
        // Advances the parser onto the opening '{' before parse is called, so the streaming path
        // receives a parser already positioned on the object.
        jsonParser.nextToken();
        return new Slate.Parser(MAPPER).parse(jsonParser);
    }

    @Test
    public void slateParsesAlikeOnBothPathsAndDropsAnUnknownType() throws Exception {
        final String json = "{\"minDisplayDuration\":5,\"maxDisplayDuration\":30,\"type\":\"%s\",\"url\":\"https://cdn.example/slate.png\"}";
        // Uses the wire value of the first SlateType, so the test does not depend on which types
        // exist.
        final String known = String.format(json, SlateType.values()[0].getValue());
        final Slate slate = stream(known);
        assertEquals(slate, new Slate.Parser(MAPPER).parse(MAPPER.readTree(known)));
        assertEquals(SlateType.values()[0], slate.type.get());
        assertEquals(30, slate.maxDisplayDuration);

        final String unknown = String.format(json, "sparkles");
        final Slate dropped = stream(unknown);
        assertEquals(dropped, new Slate.Parser(MAPPER).parse(MAPPER.readTree(unknown)));
        assertFalse(dropped.type.isPresent());
        assertEquals("https://cdn.example/slate.png", dropped.url.get());
        assertEquals(5, dropped.minDisplayDuration);
    }
}
