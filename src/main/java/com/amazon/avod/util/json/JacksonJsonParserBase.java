/*
 * Base for parsers built around a shared ObjectMapper. supplierFor creates such a parser lazily by
 * reflection through its ObjectMapper constructor. Subclasses must implement both parse overloads.
 */
package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * Base class for parsers that are constructed with an ObjectMapper.
 *
 * @param <T> the type that is parsed
 */
public abstract class JacksonJsonParserBase<T> implements JacksonJsonParser<T> {

    public final ObjectMapper mObjectMapper;
    
    public JacksonJsonParserBase(final ObjectMapper objectMapper) {
        Preconditions.checkNotNull(objectMapper, "ObjectMapper");
        mObjectMapper = objectMapper;
    }
    
    /**
     * The parser class must declare a public constructor taking exactly one ObjectMapper, because
     * getConstructor finds only public constructors. Reflection failures surface as
     * IllegalStateException from get(), not from this method. The memoizing supplier creates at
     * most one instance after the first successful get(). If get() throws, nothing is cached and
     * the next call tries again.
     */
    public static <T, P extends JacksonJsonParser<? extends T>> Supplier<P> supplierFor(final ObjectMapper objectMapper, 
            final Class<P> parserClass) {
        /*
         * memoize, so the parser is created once, on first use.
         */
        return Suppliers.memoize(new Supplier<P>() {
            
            @Override
            public P get() {
                try {
                    // InvocationTargetException covers exceptions thrown by the parser's own
                    // constructor, such as a rejected null ObjectMapper.
                    return parserClass.getConstructor(ObjectMapper.class).newInstance(objectMapper);
                } catch (InstantiationException  | IllegalAccessException | IllegalArgumentException 
                        | InvocationTargetException | NoSuchMethodException | SecurityException e) {
                    throw new IllegalStateException("should never happen; somehow the JacksonJsonParserBase class was misconfigured to not instantiate with an ObjectMapper", e);
                }
            }
        });
    }
    
    @Override
    public abstract T parse(final JsonNode jsonNode) throws IOException, JsonParseException, JsonContractException;
    
    @Override
    public abstract T parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException;
}
