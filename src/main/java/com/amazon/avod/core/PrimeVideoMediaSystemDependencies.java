package com.amazon.avod.core;

import com.amazon.avod.util.InitializationLatch;

public class PrimeVideoMediaSystemDependencies {
    public final InitializationLatch mInitLatch = new InitializationLatch(this);

    /**
     * Returns true once the dependencies have been initialized.
     */
    public boolean isInitialized() {
        return mInitLatch.isInitialized();
    }

    /**
     * Private so that Holder.INSTANCE stays the only instance.
     */
    private PrimeVideoMediaSystemDependencies() {
        // no-op
    }

    /**
     * Holds the singleton instance.
     */
    public static final class Holder {
        private Holder() {
        }

        /**
         * Created when Holder is first initialized. JVM class initialization makes this happen
         * exactly once, even under concurrent access.
         */
        public static final PrimeVideoMediaSystemDependencies INSTANCE = new PrimeVideoMediaSystemDependencies();
    }
}
