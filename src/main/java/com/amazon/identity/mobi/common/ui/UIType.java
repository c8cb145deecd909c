package com.amazon.identity.mobi.common.ui;

import java.io.Serializable;
import java.util.Comparator;

/**
 * This class contains map of all UI Type MAP can show. Each {@link UIType} would have unique priority. Lower the priority, higher will be showing preference.
 * UI queue capacity is used to define how many max UI requests of same type can be queued, beyond that map will be
 * dropping UI requests from head (for FIFO).
 */
public enum UIType {
    /**
     * The first value is priority (lower is shown first), and the second is queue capacity, which
     * must be positive for the backing deque.
     */
    TIV_APPROVAL(1, 1),
    ATB_CONSENT_APPROVAL(0, 1),
    ;

    private final int mPriority;
    private final int mUiPendingQueueCapacity;

    UIType(final int priority, final int uiPendingQueueCapacity) {
        mPriority = priority;
        mUiPendingQueueCapacity = uiPendingQueueCapacity;
    }

    public int getPriority() {
        return mPriority;
    }

    public int getUiPendingQueueCapacity() {
        return mUiPendingQueueCapacity;
    }

    public static class UITypeComparator implements Comparator<UIType>, Serializable {
        @Override
        public int compare(final UIType o1, final UIType o2) {
            // Equal priorities compare as 0, so the TreeMap would treat the two types as one key.
            // Priorities must stay unique.
            if (o1.getPriority() < o2.getPriority()) {
                return -1;
            } else if (o1.getPriority() > o2.getPriority()) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
