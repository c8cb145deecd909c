package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * Generates an enum value out to the wire.
 * 
 * @param <E> must be an Enum that also implements NamedEnum
 */
public class EnumGenerator<E extends Enum<E> & NamedEnum> implements JacksonJsonGenerator<E> {

    /**
     * Private so that instances come from newGenerator, which infers the enum type at the call
     * site.
     */
    private EnumGenerator() {
    }
    
    /**
     * @return a new instance of EnumGenerator, typed from the caller's site
     */
    public static <U extends Enum<U> & NamedEnum> EnumGenerator<U> newGenerator() {
        return new EnumGenerator<>();
    }
    
    @Override
    public void generate(final E value, final JsonGenerator generator) throws IOException {
        Preconditions.checkNotNull(value, "value");
        Preconditions.checkNotNull(generator, "generator");
        
        final NamedEnum namedEnum = (NamedEnum) value;
        
        // Writes the NamedEnum wire value, not name(), so renaming a constant leaves the output
        // unchanged.
        SimpleGenerators.StringGenerator.INSTANCE.generate(namedEnum.getValue(), generator);
    }
}
