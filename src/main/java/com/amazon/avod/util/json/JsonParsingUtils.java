package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;

/**
 * Utilities to reduce the amount of boiler plate code associated with writing parsers.
 */
public class JsonParsingUtils {

    /**
     * Throws if a parsed value is null, naming the parser and the expected field.
     * 
     * @param parsedValue the value that was parsed
     * @param parser the parser that parsed it
     * @param expectedJsonFieldName the name of the expected field
     * 
     * @return the parsed value
     * 
     * @throws JsonContractException if the parsed value is null
     */
    public static <T, Input> T checkNotNull(final T parsedValue, final Input parser, final String expectedJsonFieldName) 
            throws JsonContractException {
        // A null parser or field name is a programming error and throws NullPointerException, not
        // JsonContractException.
        Preconditions.checkNotNull(parser, "parser");
        Preconditions.checkNotNull(expectedJsonFieldName, "expectedJsonFieldName");
        if(parsedValue == null) {
            // The message names the parser's canonical class. That name is null for anonymous and
            // local classes and then prints as "null".
            throw new JsonContractException(parser.getClass().getCanonicalName() + " expected " 
                    + expectedJsonFieldName + " and it wasn't found (or failed to parse) in the json");
        }
        
        return parsedValue;
    }
    
    /**
     * As {@link #checkNotNull(Object, Object, String)}, with the parser's location in the exception.
     */
    public static <T, Input> T checkNotNull(final T parsedValue, final Input parser, final String expectedJsonFieldName,
            final JsonLocation jsonLocation) throws JsonContractException {
        try {
            return checkNotNull(parsedValue, parser, expectedJsonFieldName);
        } catch (final JsonContractException e) {
            throw new JsonContractException(e.getMessage(), jsonLocation);
        }
    }

    /**
     * @param node JSON node object deserialized from the incoming stream.
     * @param fieldName name of the type being parsed, used in the error message.
     * 
     * @throws JsonContractException if the node is not a json object
     */
    public static void throwIfNotObject(final JsonNode node, final String fieldName) 
            throws JsonContractException {
        Preconditions.checkNotNull(node, "node");
        Preconditions.checkNotNull(fieldName, "fieldName");
        
        if(!node.isObject()) {
            // Arrays, scalars and JSON null all fail here. fieldName appears in the message as the
            // type being parsed.
            throw new JsonContractException("Expected json object for parsing object of type " + fieldName);
        }
    }
}
