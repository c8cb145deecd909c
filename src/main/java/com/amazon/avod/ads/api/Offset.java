/*
 * Describes where in an asset a creative applies: as a start or end marker, a fraction of the
 * asset, a fixed time span, or a position. getDuration turns the offset into an absolute time once
 * the asset length is known.
 */
package com.amazon.avod.ads.api;

import com.amazon.avod.ads.parser.vast.VastOffset;
import com.amazon.avod.ads.parser.vast.VastOffsetType;
import com.amazon.avod.ads.parser.vast.VastTimeSpan;

/**
 * Represents the offset where a creative may be displayed.
 * <p/>
 * Instances of this class are immutable.
 */
public class Offset {
    public final VastOffsetType mType;
    public final Duration mDuration;
    public final float mPercent;
    public final int mPosition;

    /**
     * The percent is later multiplied by the asset length as is, so it is a fraction: 0.25 means a
     * quarter.
     */
    public Offset(final float percent) {
        this.mType = VastOffsetType.PERCENT;
        this.mDuration = null;
        this.mPercent = percent;
        this.mPosition = 0;
    }

    /**
     * A type-only offset with no time span, percent or position, which fits START and END.
     */
    public Offset(final VastOffsetType type) {
        this.mType = type;
        this.mDuration = null;
        this.mPercent = 0.0F;
        this.mPosition = 0;
    }

    public Offset(final VastOffsetType type,
           final Duration duration,
           final float percent,
           final int position) {
        this.mType = type;
        this.mDuration = duration;
        this.mPercent = percent;
        this.mPosition = position;
    }

    /**
     * Copies the parsed offset and converts its time span when one is present.
     */
    public Offset(final VastOffset inner) {
        this(inner.mType,
                inner.mTimeSpan != null ? new Duration(inner.mTimeSpan) : null,
                inner.getPercentage(),
                inner.getPosition());
    }

    public Duration getDuration(final long assetDurationMs) {
        switch (this.mType) {
            case START:
                return new Duration(0L);
            case END:
                return new Duration(assetDurationMs);
            case PERCENT:
                // The cast truncates toward zero. For example, 0.25 of a 30000 ms asset gives 7500
                // ms, and 0.3333 of 100 ms gives 33 ms.
                return new Duration((long)(assetDurationMs * this.mPercent));
            case TIME_SPAN:
                // May be null when the offset was built without a time span.
                return this.mDuration;
        }
        // Reached for any other offset type, while a null type throws NullPointerException at the
        // switch instead.
        throw new IllegalStateException("getDuration() cannot be done for Offset types other than START, TIME_SPAN, " +
                                        "PERCENT, and END.");
    }

    public double getPercent() {
        return mPercent;
    }

    public int getPosition() {
        return mPosition;
    }
}
