package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonLocation;
import com.google.common.base.Optional;

/**
 * Thrown when a JSON contract is violated during parsing.
 * 
 * <p/>
 * Example scenarios:
 * <ol>
 * <li>field type was expected to be String and guts of JSON value are of valueType JsonToken.VALUE_STRING</li>
 * <li>(and others)</li>
 * </ol>
 */
public class JsonContractException extends Exception {
    
    public final Optional<JsonLocation> mJsonLocation;

    /**
     * @param message the detail message
     */
    public JsonContractException(final String message) {
        super(message);
        // Without a location, toString() matches Exception.toString().
        mJsonLocation = Optional.absent();
    }
    
    /*
     * @return if the json location is available, it can also be printed out
     */
    @Override
    public String toString() {
        
        // Only toString() carries the location; getMessage() returns just the message.
        if(mJsonLocation.isPresent()) {
            return super.toString() + " jsonLocation: " + mJsonLocation.get();
        } else {
            return super.toString();
        }
        
    }
    
    /**
     * @param message the detail message
     * @param jsonLocation the location of the parser, may be null
     */
    public JsonContractException(final String message, final JsonLocation jsonLocation) {
        super(message);
        // A null location is stored as absent.
        this.mJsonLocation = Optional.fromNullable(jsonLocation);
    }

    /**
     * @param message the detail message
     * @param cause what made the value unparseable
     */
    public JsonContractException(final String message, final Throwable cause) {
        this(message, cause, null);
    }

    /**
     * @param message the detail message
     * @param cause what made the value unparseable
     * @param jsonLocation the location of the parser, may be null
     */
    public JsonContractException(final String message, final Throwable cause, final JsonLocation jsonLocation) {
        super(message, cause);
        this.mJsonLocation = Optional.fromNullable(jsonLocation);
    }
}
