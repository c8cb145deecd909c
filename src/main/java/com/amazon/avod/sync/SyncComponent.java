package com.amazon.avod.sync;

/**
 * Basic Sync Component with a sync priority.
 */
public abstract class SyncComponent {
    /**
     * Represents the priority of a sync component.
     */
    public enum SyncPriority {
        /**
         *  Used for non-urgent syncs.
         */
        NORMAL(0),
        /**
         * Higher priority syncs.
         */
        HIGH(1),
        /**
         *  Highest priority syncs.
         */
        HIGHEST(2);

        /**
         * A larger value means higher priority. PriorityOrdering sorts in descending order of this
         * value.
         */
        public final Integer mNumericPriority;

        /**
         * ALL is the same constant as NORMAL, the lowest level.
         */
        public static final SyncPriority ALL = NORMAL;

        private SyncPriority(final int numericValue) {
            mNumericPriority = numericValue;
        }
    }

    public SyncPriority getPriority() {
        return null;
    }
}
