/*
 * Checks that XRayActions.Parser reads the same actions from a streaming JsonParser as from a tree
 * built by readTree, and that an entry of type "xrayRemoveActionType" becomes an XRayRemoveAction
 * with its source time and target id filled in.
 */
package com.amazon.avod.xray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

/** X-Ray actions: each action's concrete type picked from its wire type, on both parse paths. */
public class XRayActionsParserTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    public void actionsAreParsedIntoTheirTypes() throws Exception {
        final String json = "{\"sourceTime\":42,\"actionList\":[{\"type\":\"xrayRemoveActionType\",\"version\":1,"
                + "\"parentTargetId\":\"widgets\",\"targetId\":\"cast-1\"}]}";
        final XRayActions.Parser parser = new XRayActions.Parser(MAPPER);
        final JsonParser jsonParser = MAPPER.getFactory().createParser(json);
        // A new JsonParser has no current token, so this moves it onto the opening brace before
        // parse is handed it.
        jsonParser.nextToken();

        final XRayActions actions = parser.parse(jsonParser);
        assertEquals(actions, parser.parse(MAPPER.readTree(json)));
        assertEquals(42L, actions.sourceTime);
        assertTrue(actions.actionList.get(0) instanceof XRayRemoveAction);
        assertEquals("cast-1", actions.actionList.get(0).targetId);
    }
}
