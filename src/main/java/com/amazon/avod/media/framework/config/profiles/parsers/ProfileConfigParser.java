/*
 * Holds three stateless ProfileResultParser singletons, for Boolean, Integer and String values.
 * Each is reached through its static getResultParser and turns the raw profile variable string
 * into a typed value.
 */
package com.amazon.avod.media.framework.config.profiles.parsers;

/**
 * The {@link ProfileResultParser}s for the plain value types of profile configs.
 */
public final class ProfileConfigParser {
    /**
     * Private, since the class only groups the parsers.
     */
    private ProfileConfigParser() {}

    /**
     * "true" (any case) is true, anything else false.
     */
    public static final class BooleanProfileResultParser implements ProfileResultParser<Boolean> {
        private static final BooleanProfileResultParser INSTANCE = new BooleanProfileResultParser();

        public static ProfileResultParser<Boolean> getResultParser() {
            return INSTANCE;
        }

        @Override
        public Boolean parse(final String variableValueStr) {
            // Boolean.parseBoolean never throws: null, "yes" and "1" all give false.
            return Boolean.parseBoolean(variableValueStr);
        }
    }

    /**
     * Decimal integers; throws {@link NumberFormatException} on anything else.
     */
    public static final class IntProfileResultParser implements ProfileResultParser<Integer> {
        private static final IntProfileResultParser INSTANCE = new IntProfileResultParser();

        public static ProfileResultParser<Integer> getResultParser() {
            return INSTANCE;
        }

        @Override
        public Integer parse(final String variableValueStr) {
            // The string is trimmed first, so " 42 " parses to 42. A null input throws
            // NullPointerException from trim, and "4.2" or an overflowing "3000000000" throws
            // NumberFormatException.
            return Integer.valueOf(variableValueStr.trim());
        }
    }

    public static final class StringProfileResultParser implements ProfileResultParser<String> {
        private static final StringProfileResultParser INSTANCE = new StringProfileResultParser();

        public static ProfileResultParser<String> getResultParser() {
            return INSTANCE;
        }

        @Override
        public String parse(final String variableValueStr) {
            // Returns the input unchanged, with null and whitespace kept as they are.
            return variableValueStr;
        }
    }
}
