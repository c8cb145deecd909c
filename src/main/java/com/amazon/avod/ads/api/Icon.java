/*
 * Adapts a parsed VAST icon into position types, durations and a Resource, checking its values
 * along the way. Each axis position is matched against the IconPositionType patterns, and numeric
 * positions are parsed to confirm they fit in an int. Offset and duration are optional, but the
 * resource is required, so a missing or unsupported resource makes construction fail.
 */
package com.amazon.avod.ads.api;

import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastIcon;
import com.amazon.avod.ads.parser.vast.VastTimeSpan;
import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * Represents information for overlay image or HTML file to be presented in conjunction with a linear ad creative.
 */
public class Icon {

    public final VastIcon mInnerIcon;

    public final IconPositionType mXPositionType;

    public final IconPositionType mYPositionType;

    public final Resource mResource;

    public final Duration mDuration;

    public final Duration mOffset;

    public Icon(final AdHttpClient httpClient, final VastIcon icon) {
        Objects.requireNonNull(icon);
        this.mInnerIcon = icon;
        // A null position string throws NullPointerException in findPositionType. A position that
        // matches no pattern yields null, and the numeric check is then skipped.
        this.mXPositionType = findPositionType(icon.mXPosition);
        if (this.mXPositionType == IconPositionType.NUMBER) {
            // Fails if the numeric position does not fit in an int
            Integer.parseInt(icon.mXPosition);
        }

        this.mYPositionType = findPositionType(icon.mYPosition);
        if (this.mYPositionType == IconPositionType.NUMBER) {
            // Same range check as for X: a value such as 99999999999 matches NUMBER but throws
            // NumberFormatException.
            Integer.parseInt(icon.mYPosition);
        }

        // The offset and duration below stay null when the icon does not give them.
        VastTimeSpan offset = icon.mOffset;
        if (offset != null) {
            this.mOffset = new Duration(offset);
        } else {
            this.mOffset = null;
        }

        VastTimeSpan duration = icon.mDuration;
        if (duration != null) {
            this.mDuration = new Duration(duration);
        } else {
            this.mDuration = null;
        }

        // Resource throws NullPointerException unless the icon has a static, iframe or HTML
        // resource.
        this.mResource = new Resource(icon.mResource);
    }

    /**
     * Returns the first type, in declaration order, whose pattern matches the whole string.
     * Matching is case-sensitive, so "Top" matches nothing and yields null.
     */
    public final IconPositionType findPositionType(final String position) {
        IconPositionType[] values = IconPositionType.values();

        for (int i = 0; i < values.length; ++i) {
            IconPositionType type = values[i];
            // String.matches needs the full string to match, so "12px" is not NUMBER.
            if (position.matches(type.mMatchRegex)) {
                return type;
            }
        }

        return null;
    }

    public int getHeight() {
        return mInnerIcon.getHeight();
    }

    public int getWidth() {
        return mInnerIcon.getWidth();
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this.getClass());
        toStringHelper.add("Resource", this.mResource);
        toStringHelper.add("Width", getWidth());
        toStringHelper.add("Height", getHeight());
        toStringHelper.add("Program", this.mInnerIcon.mProgram);
        toStringHelper.add("Duration", this.mDuration);
        toStringHelper.add("Offset", this.mOffset);

        return toStringHelper.toString();
    }

    public enum IconPositionType {
        TOP("top"),
        BOTTOM("bottom"),
        LEFT("left"),
        RIGHT("right"),
        /**
         * Digits only: negative or decimal positions such as "-5" or "1.5" match no type.
         */
        NUMBER("[0-9]+");

        public final String mMatchRegex;

        private IconPositionType(final String matchRegex) {
            this.mMatchRegex = matchRegex;
        }
    }

}
