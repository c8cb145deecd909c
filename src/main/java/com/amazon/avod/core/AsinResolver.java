/*
 * Tests whether a whole string is an ASIN; null gives false.
 */
package com.amazon.avod.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AsinResolver {

    /**
     * Ten characters: nine digits then a digit or X, or an uppercase letter then nine uppercase
     * letters or digits.
     */
    public static final Pattern ASIN_REGEX = Pattern.compile("([0-9][0-9]{8}[0-9X]|[A-Z][A-Z0-9]{9})");

    public static boolean isAsin(final String asinOrVirtualAsin) {
        if (asinOrVirtualAsin == null) {
            return false;
        }

        final Matcher matcher = ASIN_REGEX.matcher(asinOrVirtualAsin);
        return matcher.matches() && matcher.groupCount() == 1;
    }
}
