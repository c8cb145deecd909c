/*
 * Holds the confidence bounds, step and current confidence, all read once at construction from the
 * ShortBufferHeuristicsConfig singleton. mConfidence starts at the configured start value and,
 * being public and non-final, may be changed by callers.
 */
package com.amazon.avod.content.dash.quality.heuristic.shortbuffer;

@Deprecated
public class ConfidenceEvaluator {

    public final float mMinConfidence;
    public final float mMaxConfidence;
    public final float mConfidenceStep;

    public float getConfidence() {
        return mConfidence;
    }

    /**
     * The only mutable field; getConfidence returns its current value.
     */
    public float mConfidence;

    public ConfidenceEvaluator() {
        final ShortBufferHeuristicsConfig config = ShortBufferHeuristicsConfig.SingletonHolder.INSTANCE;
        mMinConfidence = config.getMinConfidence();
        mMaxConfidence = config.getMaxConfidence();
        mConfidenceStep = config.getConfidenceStep();
        mConfidence = config.getStartConfidence();
    }
}
