/*
 * Parses subtitle position or size strings such as "12.5% 80%" into an immutable x/y pair, and
 * maps the exact string "auto" to a shared AUTO sentinel. from() and isValid() both run the input
 * through PERCENTAGE_REGEX via matchesRegex() and then parse the two captured numbers. from() also
 * rejects values outside 0 to 100 by returning null, while isValid() only checks that parsing
 * would succeed. equals and hashCode compare the two coordinates by value.
 */
package com.amazon.avod.playbackclient.subtitle.internal.attributes;

import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a dimension (x and y coordinates) and extracts them from a CSS percentage string
 */
public class Dimension {

    /**
     * Dimension representing the automatic value where dimension values should be calculated based on their own ratios
     * and position relative to the screen.
     */
    public static final Dimension AUTO = new Dimension(-1.0, -1.0);

    /**
     * The units %, vh and vw are accepted interchangeably and then discarded. Each number has at
     * most two digits on each side of an optional dot, yet "100" still matches as "10" plus "0",
     * and "1000" as "10" plus "00"; either group can also be empty.
     */
    public static final Pattern PERCENTAGE_REGEX =
            Pattern.compile("\\s*"                                     //whitespaces (optional)
                          + "(\\d{0,2}\\.?\\d{0,2}|\\d{0,2}\\.?\\d{0,2})" //first value group and either %, vh or vw
                          + "(?:%|vh|vw)\\s+"
                          + "(\\d{0,2}\\.?\\d{0,2}|\\d{0,2}\\.?\\d{0,2})" //second value group and either %, vh or vw
                          + "(?:%|vh|vw)\\s*");                              //whitespaces (optional)

    public final double mX;
    public final double mY;

    public Dimension(final double x, final double y) {
        mX = x;
        mY = y;
    }

    /**
     * Creates a {@link Dimension} based on the provided percentage string
     * @param percentageString The string containing the x and y coordinates of the dimension in the format
     *                         "n% n%"
     * @return a {@link Dimension} object based on the string provided, or null if a value is out of range
     */
    public static Dimension from(final String percentageString) {
        Preconditions.checkNotNull(percentageString, "Cannot parse a null dimension");
        // This is an exact, case-sensitive comparison, so " auto" or "AUTO" fall through to the
        // regex and fail it.
        if ("auto".equals(percentageString)) {
            return AUTO;
        }

        final Matcher matcher = PERCENTAGE_REGEX.matcher(percentageString);
        Preconditions.checkArgument(matchesRegex(matcher), "Could not parse dimension string %s",
                percentageString);

        // An empty group, as in "% 5%", or a lone dot makes parseDouble throw
        // NumberFormatException here.
        final double x = Double.parseDouble(matcher.group(1));
        final double y = Double.parseDouble(matcher.group(2));

        // For "1000% 5%" the regex matches and x parses as 1000, so this branch is skipped and
        // null is returned.
        if (x >= 0.0 && y >= 0.0 && x <= 100.0 && y <= 100.0) {
            return new Dimension(x, y);
        } else {
            DLog.errorf("Invalid dimension values received: %f, %f", x, y);
            return null;
        }
    }

    /**
     * @param percentageString The string containing the x and y coordinates of the dimension in the format
     *                         "n% n%"
     * @return true if the dimension string can be parsed into a valid Dimension.
     */
    public static boolean isValid(final String percentageString) {
        if (percentageString == null){
            return false;
        }

        if ("auto".equals(percentageString)) {
            return true;
        }

        final Matcher matcher = PERCENTAGE_REGEX.matcher(percentageString);
        if(!matchesRegex(matcher)) {
            return false;
        }

        // Catches the empty-group and lone-dot cases that from() would throw on. The range check
        // is not repeated, so "1000% 5%" counts as valid here.
        try {
            Double.parseDouble(matcher.group(1));
            Double.parseDouble(matcher.group(2));
        } catch (NumberFormatException e) {
            return false;
        }

        return true;
    }

    public static boolean matchesRegex(Matcher matcher) {
        // matches() must run before the caller reads group(1) and group(2), since group() throws
        // IllegalStateException without a successful match.
        return matcher.matches() && matcher.groupCount() == 2;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Dimension)) {
            return false;
        }

        Dimension dimension = (Dimension) obj;
        // Objects.equal boxes the doubles and uses Double.equals, so NaN equals NaN and 0.0
        // differs from -0.0, which is consistent with hashCode.
        return Objects.equal(mX, dimension.getX()) && Objects.equal(mY, dimension.getY());
    }

    public double getX() {
        return mX;
    }

    public double getY() {
        return mY;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mX, mY);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("x", mX)
                .add("y", mY)
                .toString();
    }
}
