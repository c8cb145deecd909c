/*
 * Maps JSON text to the constant of an enum whose NamedEnum.getValue matches it. Both parse
 * overloads, one for a tree node and one for the streaming token, accept only text and hand it to
 * findValue. Any other input throws JsonContractException.
 */
package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Objects;

/**
 * A utility class type used to parse enum values that are delivered over the  wire.  
 *
 * @param <E> must be an Enum that also implements NamedEnum
 */
public class EnumParser<E extends Enum<E> & NamedEnum> implements JacksonJsonParser<E> {

    public final Class<E> mEnumType;

    public EnumParser(final Class<E> enumType) {
        Preconditions.checkNotNull(enumType, "enumType");
        
        mEnumType = enumType;
    }
    
    /**
     * Compares case-sensitively with equals, scanning constants in declaration order, so the first
     * match wins if two constants share a value. For example, with constants whose values are "a"
     * and "b", "b" returns the second constant and "c" throws, naming the enum's simple name. Null
     * input throws NullPointerException.
     */
    public final E findValue(final String value) throws JsonContractException {
        Objects.requireNonNull(value);
        // linear scan over the enum constants, matching on their wire value
        for(final E e: mEnumType.getEnumConstants()) {
            if(value.equals(e.getValue()))  {
                return e;
            }
        }
        
        throw new JsonContractException(String.format("value %s didn't resolve to %s enum", 
                value, mEnumType.getSimpleName()));
    }
    
    @Override
    public E parse(final JsonNode jsonNode) throws IOException, JsonParseException, JsonContractException {
        Preconditions.checkNotNull(jsonNode, "jsonNode");
        
        // Numbers, booleans, nulls, objects and arrays are rejected here rather than converted to
        // text.
        if(jsonNode.isTextual()) {
            return findValue(jsonNode.textValue());
        } else {
            throw new JsonContractException("expected string(enum)");
        }
    }

    @Override
    public E parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
        Preconditions.checkNotNull(jsonParser, "jsonParser");
        
        final JsonToken currentToken = jsonParser.getCurrentToken();
        // FIELD_NAME is accepted as well as VALUE_STRING, so an object's key can be read as an
        // enum. In both cases getText returns the key or string content.
        if((currentToken == JsonToken.VALUE_STRING) || (currentToken == JsonToken.FIELD_NAME)){
            return findValue(jsonParser.getText());
        } else {
            throw new JsonContractException("expected string(enum)");
        }
    }
}
