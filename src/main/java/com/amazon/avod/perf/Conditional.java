package com.amazon.avod.perf;

/**
 * Conditional is the base class of a series of classes that present timer conditions.
 */
public abstract class Conditional {
    /**
     * The varargs array is stored as given, and argument order is the order the sequence holds its
     * conditionals in.
     */
    public static final Conditional sequence(final Conditional... conditionals) {
        return new Sequence(conditionals);
    }

    public final static class Sequence extends Conditional {
        /**
         * Index into mConditionals, starting at the first element.
         */
        public int mConditionalPos = 0;
        public final Conditional[] mConditionals;

        public Sequence(final Conditional[] conditionals) {
            mConditionals = conditionals;
        }
    }
}
