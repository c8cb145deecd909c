package com.amazon.firecard.template.textstyles;

import java.util.Objects;

/**
 * Class to apply styles to a range of text. Extend this specific class to create a specific
 * styler.
 *
 * @param <T> Style-specific information, such as color
 * @param <S> Supports CharSequence-based objects for styling.
 */
public abstract class Styler<T, S extends CharSequence> {

    private final String type;
    private final Class<T> valueClass;

    public Styler(String type, Class<T> valueClass) {
        // A null type is rejected at construction, so style() can call type.equals without a null
        // check.
        Objects.requireNonNull(type);
        this.type = type;
        this.valueClass = valueClass;
    }

    /**
     * To be implemented by all Stylers. This is where all the style application logic resides.
     * @param text Text to style
     * @param value Style-specific information, such as color
     * @param start Inclusive starting index
     * @param end Exclusive ending index
     */
    public abstract void applyStyle(S text, T value, int start, int end);

    /**
     * Returns the type ID string of the given Styler class, which is its fully qualified name.
     *
     * When a StyleSpan is processed against this Styler, type must be equal between them.
     *
     * @return Type ID string of the custom Styler class
     */
    public static String getTypeString(Class<? extends Styler> clazz) {
        // A span created with a concrete subclass gets that subclass's name. It will not match a
        // styler that registered the base class, such as ColorStyler.
        return clazz.getName();
    }

    public final void style(S text, StyleSpan<?> span) {

        // Checks
        if (!type.equals(span.getType())) {
            return;
        }
        // A null value fails isInstance, so spans without a value are skipped. This check also
        // makes the cast below valid.
        if (!valueClass.isInstance(span.getValue())) {
            return;
        }

        int applyFrom = Math.max(0, span.getStart());
        // An end of -1 means the end of the text, and larger ends are clipped to its length. For
        // example, on text of length 10, a span from 3 to 20 styles 3 to 10, and a span starting
        // at 12 is skipped.
        int applyTo = span.getEnd() < 0 ? text.length() : Math.min(span.getEnd(), text.length());

        // Final check on start and end
        if (applyFrom >= applyTo) {
            return;
        }

        applyStyle(text, (T) span.getValue(), applyFrom, applyTo);
    }

    public abstract static class ColorStyler<S extends CharSequence> extends Styler<Integer, S> {
        public ColorStyler() {
            // Every subclass registers the ColorStyler type string, so spans must be built with
            // ColorStyler.class to match. The same rule applies to the stylers below.
            super(Styler.getTypeString(ColorStyler.class), Integer.class);
        }
    }

    public abstract static class BoldStyler<S extends CharSequence> extends Styler<Boolean, S> {
        public BoldStyler() {
            super(Styler.getTypeString(BoldStyler.class), Boolean.class);
        }
    }

    public abstract static class ItalicStyler<S extends CharSequence> extends Styler<Boolean, S> {
        public ItalicStyler() {
            super(Styler.getTypeString(ItalicStyler.class), Boolean.class);
        }
    }

    public abstract static class BoldItalicStyler<S extends CharSequence>
            extends Styler<Boolean, S> {
        public BoldItalicStyler() {
            super(Styler.getTypeString(BoldItalicStyler.class), Boolean.class);
        }
    }

    public abstract static class UnderlineStyler<S extends CharSequence>
            extends Styler<Boolean, S> {
        public UnderlineStyler() {
            super(Styler.getTypeString(UnderlineStyler.class), Boolean.class);
        }
    }

    public abstract static class StrikethroughStyler<S extends CharSequence>
            extends Styler<Boolean, S> {
        public StrikethroughStyler() {
            super(Styler.getTypeString(StrikethroughStyler.class), Boolean.class);
        }
    }
}
