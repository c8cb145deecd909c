/*
 * Checks that the streaming Entitlement parser skips a value of the wrong shape and still reads
 * the fields that follow it. The wrong-shaped value is an object where a boolean or a number is
 * expected. This is tested at the top level and inside an entry of entitlementDetailsList.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.entitlement;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

/** A streamed entitlement keeps the fields that follow a value of the wrong shape. */
public class EntitlementTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static Entitlement parse(final String json) throws Exception {
        final JsonParser jsonParser = MAPPER.getFactory().createParser(json);
        // Moves the parser onto the opening brace, so parse starts at the object's first token.
        jsonParser.nextToken();
        return new Entitlement.Parser(MAPPER).parse(jsonParser);
    }

    @Test
    public void detailsAfterAnObjectForIsEntitledAreKept() throws Exception {
        // isEntitled holds an object rather than true, yet the list after it must still have its
        // one entry.
        final Entitlement entitlement = parse("{\"isEntitled\":{\"value\":true},\"entitlementDetailsList\":[{\"rank\":1}]}");
        assertEquals(1, entitlement.entitlementDetailsList.get().size());
    }

    @Test
    public void detailFieldsAfterAnObjectForRankAreKept() throws Exception {
        // rank holds an object, and benefitName after it must still read "Prime".
        final Entitlement entitlement = parse("{\"entitlementDetailsList\":[{\"rank\":{\"value\":1},\"benefitName\":\"Prime\"}]}");
        assertEquals("Prime", entitlement.entitlementDetailsList.get().get(0).benefitName.get());
    }
}
