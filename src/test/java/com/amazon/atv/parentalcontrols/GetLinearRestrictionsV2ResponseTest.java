/*
 * Streams a reply in which a defaultChallenge object is followed by a programs array, and checks
 * that both fields come out present after the challenge has been read.
 */
package com.amazon.atv.parentalcontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

/** A streamed reply keeps the fields that follow its default challenge. */
public class GetLinearRestrictionsV2ResponseTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    public void programsAfterDefaultChallengeAreKept() throws Exception {
        final JsonParser jsonParser = MAPPER.getFactory().createParser("{\"defaultChallenge\":{},\"programs\":[{}]}");
        jsonParser.nextToken();
        final GetLinearRestrictionsV2Response response = new GetLinearRestrictionsV2Response.Parser(MAPPER).parse(jsonParser);
        assertTrue(response.defaultChallenge.isPresent());
        // The programs array holds one empty object, and one program must be parsed from it.
        assertEquals(1, response.programs.get().size());
    }
}
