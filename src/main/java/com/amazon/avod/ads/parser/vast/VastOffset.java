package com.amazon.avod.ads.parser.vast;

import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Defines the position of an event as a percentage or a time value.
 * Progress event positions are defined as %, a time value, or #<some value>.
 * If the type is percent the value is the percentage of the media file duration
 * (e.g. 15%.). If the type is position the value is the offset of the media file
 * as reported by the VAST client using a player provided macro (e.g. #45). Positions start at 1.
 *
 * Examples:
 * <pre>
 *      10% = 10 percent
 * </pre>
 */
public class VastOffset {
    @Nonnull
    public final VastOffsetType mType;

    /**
     * Set only for PERCENT, as a fraction. It stays 0 for other types.
     */
    public float mPercent;

    /**
     * Set only for TIME_SPAN and null for other types.
     */
    public VastTimeSpan mTimeSpan;

    public int mPosition;

    /**
     * @param type Type of VAST offset object
     */
    public VastOffset(@Nonnull VastOffsetType type) {
        // Meant for START and END, which carry no value. The other fields keep their defaults.
        mType = type;
    }

    /**
     * @param percent Percent offset
     */
    public VastOffset(float percent) {
        mType = VastOffsetType.PERCENT;
        mPercent = percent;
    }

    /**
     * @param timeSpan Time span offset
     */
    public VastOffset(VastTimeSpan timeSpan) {
        mType = VastOffsetType.TIME_SPAN;
        mTimeSpan = timeSpan;
    }

    /**
     * @param position Position offset
     */
    public VastOffset(int position) {
        mType = VastOffsetType.POSITION;
        mPosition = position;
    }

    /**
     * @param xml XML string
     * @return New instance of this class
     */
    // TODO: Fix the throws when the Break values are more fleshed out
    public static VastOffset parseXmlString(@Nonnull String xml) {
        Objects.requireNonNull(xml);

        // Order matters: the "%" suffix is tested first, then the exact, case-sensitive "start"
        // and "end", then the "#" prefix. Anything else falls through to time parsing.
        if (xml.endsWith("%")) {
            // Percent text becomes a fraction, so "15%" gives 0.15f. A non-number before "%"
            // throws NumberFormatException.
            float percentage = Float.parseFloat(xml.substring(0, xml.length() - 1)) / 100;
            return new VastOffset(percentage);
        } else if (xml.equals("start")) {
            return new VastOffset(VastOffsetType.START);
        } else if (xml.equals("end")) {
            return new VastOffset(VastOffsetType.END);
        } else if (xml.startsWith("#")) {
            // "#45" gives position 45. Anything after "#" that is not an integer throws
            // NumberFormatException.
            int position = Integer.parseInt(xml.substring(1));
            return new VastOffset(position);
        } else {
            // Text matching no time gives 0 ms rather than an error.
            VastTimeSpan timeSpan = VastTimeSpan.parseXmlTime(xml);
            return new VastOffset(timeSpan);
        }
    }

    /**
     * @return Percentage for an offset based on a percentage, will be 0 for other types
     */
    public float getPercentage() {
        return mPercent;
    }

    /**
     * @return Position offset, will be 0 for other types
     */
    public int getPosition() {
        return mPosition;
    }

    @Override
    public String toString() {
        if (mType.equals(VastOffsetType.START)) {
            return "start";
        } else if (mType.equals(VastOffsetType.END)) {
            return "end";
        } else if (mType.equals(VastOffsetType.POSITION)) {
            return String.format(Locale.US, "#%d", mPosition);
        } else if (mType.equals(VastOffsetType.PERCENT)) {
            // The stored fraction is scaled back, so 0.15f prints "15.000%".
            return String.format(Locale.US, "%.3f%%", mPercent * 100);
        }

        // Reached only for TIME_SPAN, which needs mTimeSpan set.
        return mTimeSpan.toString();
    }
}
