/*
 * Every JSON string is fed to both the streaming and the tree entry points of a parser. Accepted
 * input must give equal results from both paths, and rejected input must throw
 * JsonContractException from each.
 */
package com.amazon.atv.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.avod.util.json.JacksonJsonParser;
import com.amazon.avod.util.json.JsonContractException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

/** Discovery items: the concrete type picked from the wire type and version, on both parse paths. */
public class ItemParserTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * This is a navigational action nested as the link of a textLink item, and the rejection cases
     * edit it by string replacement.
     */
    private static final String LINK = "{\"type\":\"navigational\",\"version\":1,\"linkType\":\"home\",\"text\":\"Go\"}";

    /**
     * On the streaming path, the parser is handed a Jackson parser that nextToken has already
     * moved onto the object's opening token.
     */
    private static <T> T stream(final JacksonJsonParser<T> parser, final String json) throws Exception {
        final JsonParser jsonParser = MAPPER.getFactory().createParser(json);
        jsonParser.nextToken();
        return parser.parse(jsonParser);
    }

    /**
     * Fails if either path accepts the JSON, and any exception other than JsonContractException
     * propagates and fails the test as well.
     */
    private static void assertRejected(final JacksonJsonParser<?> parser, final String json) throws Exception {
        try {
            stream(parser, json);
            fail("stream accepted " + json);
        } catch (final JsonContractException expected) {
        }
        try {
            parser.parse(MAPPER.readTree(json));
            fail("tree accepted " + json);
        } catch (final JsonContractException expected) {
        }
    }

    @Test
    public void itemIsParsedIntoItsTypeByBothPaths() throws Exception {
        final String json = "{\"type\":\"textLink\",\"version\":1,\"text\":\"Home\",\"link\":" + LINK + "}";
        final Item.Parser parser = new Item.Parser(MAPPER);

        final Item streamed = stream(parser, json);
        // The two paths must build equal items, and this check depends on Item's equals.
        assertEquals(streamed, parser.parse(MAPPER.readTree(json)));
        assertTrue(streamed instanceof TextLink);
        assertEquals("Home", ((TextLink) streamed).text);
        assertEquals(LinkType.HOME, ((TextLink) streamed).link.linkType);
    }

    @Test
    public void unknownTypeUnknownRequiredEnumAndMissingFieldAreRejected() throws Exception {
        assertRejected(new Item.Parser(MAPPER), "{\"type\":\"hologram\",\"version\":1,\"text\":\"Home\",\"link\":" + LINK + "}");
        final NavigationalAction.Parser actionParser = new NavigationalAction.Parser(MAPPER);
        // An unknown wire string drops the field; linkType is required, so the action is rejected.
        assertRejected(actionParser, LINK.replace("\"home\"", "\"teleport\""));
        // With the key removed entirely, rather than holding an unknown value, the required field
        // is just as missing.
        assertRejected(actionParser, LINK.replace("\"linkType\":\"home\",", ""));
    }
}
