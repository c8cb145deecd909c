package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Preconditions;

/**
 * Validation helpers for parsers.  
 */
public class JsonValidator {
    
    /**
     * @param expectedMatchingJsonToken the expected token
     * @param actualMatchingJsonToken the actual token
     * @param jsonParser the parser, used for the error location
     * @throws JsonParseException if the tokens differ
     */
    public static void checkEqual(final JsonToken expectedMatchingJsonToken, final JsonToken actualMatchingJsonToken, 
            final JsonParser jsonParser) throws JsonParseException {
        // actual may be null, as nextToken() returns at end of input. That counts as a mismatch
        // and is reported with the parser's current location.
        Preconditions.checkNotNull(expectedMatchingJsonToken, "expected");
        Preconditions.checkNotNull(jsonParser, "parser");
        
        if(expectedMatchingJsonToken != actualMatchingJsonToken) {
            throw new JsonParseException(
                    String.format("JsonTokens do not match: expected=%s, actual=%s", 
                            expectedMatchingJsonToken, actualMatchingJsonToken), 
                            jsonParser.getCurrentLocation());
        }
    }
    
    /**
     * @param jsonToken the current token
     * 
     * @return true if we are currently sitting inside a JSON Object and that the current position isn't outside of
     * an object (as determined by the exit status of {@link JsonParser#nextToken()}).
     */
    public static boolean isInsideObject(final JsonToken jsonToken) {
        // False both at END_OBJECT and at end of input, so a loop over nextToken() stops at
        // either.
        return ((jsonToken != null) && jsonToken != JsonToken.END_OBJECT);
    }

    /**
     * @return true while the token is inside a JSON array: false at its END_ARRAY and at end of input.
     */
    public static boolean isInsideArray(final JsonToken jsonToken) {
        return ((jsonToken != null) && jsonToken != JsonToken.END_ARRAY);
    }
}
