package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * Generators for simple types like numbers and simple Strings that require no special Jackson types or anything.
 */
public class SimpleGenerators {

    /**
     * Helper to generate primitive ints.
     *
     * @throws NullPointerException if {@code generator} is {@code null}
     */
    public static final void generatePrimitiveInt(final int value, final JsonGenerator generator) throws IOException {
        // Primitives can't be null, so only the generator is checked.
        Preconditions.checkNotNull(generator, "generator");
        generator.writeNumber(value);
    }

    /**
     * Helper to generate primitive longs.
     *
     * @throws NullPointerException if {@code generator} is {@code null}
     */
    public static final void generatePrimitiveLong(final long value, final JsonGenerator generator) throws IOException {
        Preconditions.checkNotNull(generator, "generator");
        generator.writeNumber(value);
    }

    /**
     * JacksonJsonGenerator for all Boolean objects.
     */
    public static final class BooleanGenerator implements JacksonJsonGenerator<Boolean> {

        /**
         * Stateless, so one shared instance serves all callers.
         */
        public static final BooleanGenerator INSTANCE = new BooleanGenerator();

        @Override
        public void generate(final Boolean value, final JsonGenerator generator)
                throws IOException {
            Preconditions.checkNotNull(generator, "generator");
            // A null Boolean is written as JSON null. Passing it to writeBoolean would fail when
            // unboxed.
            if (value == null) {
                generator.writeNull();
                return;
            }
            generator.writeBoolean(value);
        }
    }

    /**
     * {@link JacksonJsonGenerator} for all Strings.
     */
    public static final class StringGenerator implements JacksonJsonGenerator<String> {

        public static final StringGenerator INSTANCE = new StringGenerator();

        @Override
        public void generate(final String value, final JsonGenerator generator)
                throws IOException{
            Preconditions.checkNotNull(generator, "generator");
            // A null String is written as JSON null rather than the text "null".
            if (value == null) {
                generator.writeNull();
                return;
            }
            generator.writeString(value);
        }
    }
}
