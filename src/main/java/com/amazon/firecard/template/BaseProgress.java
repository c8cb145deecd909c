/*
 * Holds a progress value and its maximum, checked once at construction and fixed after that.
 * Subclasses supply the rest of Progress, while equality and hashing use only these two numbers.
 */
package com.amazon.firecard.template;

import java.util.Objects;

/**
 * Allows the {@link com.amazon.firecard.Card} to display a progress value given
 * a maximum value and our current progress.
 */
public abstract class BaseProgress implements Progress {

    /**
     * Maximum progress value
     */
    private int maxProgress;

    /**
     * Progress (in same units as max progress)
     */
    private int progress;

    /**
     * Creates a new Progress object
     *
     * @param progress progress
     * @param maxProgress max progress
     */
    public BaseProgress(int progress, int maxProgress) {
        // Enforces 0 <= progress <= maxProgress, which also forces maxProgress to be non-negative.
        // (5, 10) is accepted, (11, 10) throws, and (0, -1) throws because 0 is greater than -1.
        if(progress < 0 || progress > maxProgress) {
            throw new IllegalArgumentException("Progress outside range [0, " + maxProgress + "]");
        }

        this.progress = progress;
        this.maxProgress = maxProgress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Uses instanceof, so two different BaseProgress subclasses holding the same values
        // compare equal.
        if (!(o instanceof BaseProgress)) {
            return false;
        }

        BaseProgress progress = (BaseProgress) o;

        return this.progress == progress.progress
                && maxProgress == progress.maxProgress;
    }

    @Override
    public int getMaxProgress() {
        return maxProgress;
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public int hashCode() {
        return Objects.hash(progress, maxProgress);
    }
}
