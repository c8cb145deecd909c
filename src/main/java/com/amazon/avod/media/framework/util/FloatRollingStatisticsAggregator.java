/*
 * Keeps a running total and average over the last size float samples in a circular buffer, with
 * each addSample overwriting the oldest slot under a lock on the samples array.
 */
package com.amazon.avod.media.framework.util;

import kotlin.Unit;

public final class FloatRollingStatisticsAggregator {
    public final float[] samples;
    public final int     size;

    public int   rollingCounter = 0;
    public int   sampleCount    = 0;
    public float total          = 0;
    public float average        = 0;

    /**
     * size must be at least 1, since addSample always indexes the slot at rollingCounter, which
     * starts at 0.
     */
    public FloatRollingStatisticsAggregator(int size) {
        this.size = size;
        this.samples = new float[size];
    }

    public final void addSample(float value) {
        synchronized(this.samples) {
            // An unfilled slot still holds 0, so the total is unaffected; size 3 fed 1,2,3,4 gives
            // total 6+4-1=9 and average 9/3=3.
            float dropped = this.samples[this.rollingCounter];
            this.samples[this.rollingCounter] = value;
            ++this.rollingCounter;
            if(this.rollingCounter >= this.size) {
                this.rollingCounter = 0;
            }

            if(this.sampleCount < this.size) {
                ++this.sampleCount;
            }

            this.total += value - dropped;
            this.average = this.total / (float)this.sampleCount;
            Unit unit = Unit.INSTANCE;
        }
    }

    public final int getSize() {
        return this.size;
    }

    public final int getSampleCount() {
        return this.sampleCount;
    }

    public final float getAverage() {
        return this.average;
    }
}
