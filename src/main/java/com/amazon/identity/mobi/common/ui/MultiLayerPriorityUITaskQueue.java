/*
 * Holds pending UI tasks in one bounded deque per UIType, kept in a TreeMap ordered by
 * UITypeComparator so the lowest priority number comes first. An add goes to the task's own type
 * deque; when that deque is full, a task is evicted from the opposite end and a drop metric is
 * recorded. removeFirst takes the head of the first non-empty deque and removeLast the tail of the
 * last one. A running counter tracks the total across deques, so isEmpty and size don't walk them,
 * and every public method is synchronized on the instance.
 */
package com.amazon.identity.mobi.common.ui;

import com.amazon.identity.mobi.common.utils.MetricsEmitter;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Queue class that maintains the priority queue per {@link UIType}
 */
public class MultiLayerPriorityUITaskQueue {
    private final MetricsEmitter mMetricsEmitter;
    /**
     * Deques are created on first use and dropped only by clear. Keys compare by priority alone,
     * so each UIType needs a distinct priority to get its own deque.
     */
    private final TreeMap<UIType, LinkedBlockingDeque<UITask>> mPendingQueueTreeMap;

    /**
     * Must equal the sum of all deque sizes; every add, drop and removal below adjusts it in step.
     */
    private int mTotalUITasksSizeAcrossUIType; // Helper for maintaining global size across all UIType and priority

    public MultiLayerPriorityUITaskQueue(final MetricsEmitter metricsEmitter) {
        mMetricsEmitter = metricsEmitter;
        mPendingQueueTreeMap = new TreeMap<UIType, LinkedBlockingDeque<UITask>>(new UIType.UITypeComparator());
        mTotalUITasksSizeAcrossUIType = 0;
    }

    private LinkedBlockingDeque<UITask> getQueueForUIType(final UIType uiType) {
        LinkedBlockingDeque<UITask> queue = mPendingQueueTreeMap.get(uiType);

        if (queue == null) {
            // Capacity comes from the UIType; LinkedBlockingDeque throws IllegalArgumentException
            // for a capacity below 1.
            queue = new LinkedBlockingDeque<UITask>(uiType.getUiPendingQueueCapacity());
            mPendingQueueTreeMap.put(uiType, queue);
        }

        return queue;
    }

    /**
     * If the deque is full, the tail task is dropped first and recorded as
     * MAP_DROP_MESSAGE_FROM_QUEUE_TAIL:entryPoint, so offerFirst then always has room. With
     * capacity 1 the new task simply replaces the old one.
     */
    public synchronized void addToLayerFirst(final UITask uiTask) {
        final LinkedBlockingDeque<UITask> queue = getQueueForUIType(uiTask.getUIType());
        if (queue.remainingCapacity() == 0) {
            final UITask lowestLayerUITask = queue.pollLast();
            mMetricsEmitter.incrementCounterAndRecord(UIMetrics.buildMetricForUiTask(UIMetrics.DROP_MESSAGE_FROM_QUEUE_TAIL, lowestLayerUITask));
            mTotalUITasksSizeAcrossUIType--;
        }
        queue.offerFirst(uiTask);
        mTotalUITasksSizeAcrossUIType++;
    }

    /**
     * If the deque is full, the head task is dropped first, so a full deque keeps the newest tasks
     * in arrival order.
     */
    public synchronized void addToLayerLast(final UITask uiTask) {
        final LinkedBlockingDeque<UITask> queue = getQueueForUIType(uiTask.getUIType());
        if (queue.remainingCapacity() == 0) {
            final UITask headUITask = queue.pollFirst();
            mMetricsEmitter.incrementCounterAndRecord(UIMetrics.buildMetricForUiTask(UIMetrics.DROP_MESSAGE_FROM_QUEUE_HEAD, headUITask));
            mTotalUITasksSizeAcrossUIType--;
        }
        queue.offerLast(uiTask);
        mTotalUITasksSizeAcrossUIType++;
    }

    public synchronized void clear() {
        mPendingQueueTreeMap.clear();
        mTotalUITasksSizeAcrossUIType = 0;
    }

    public synchronized boolean contains(final UITask uiTask) {
        // A type with no deque yet gets an empty one created as a side effect of this lookup.
        final LinkedBlockingDeque<UITask> queue = getQueueForUIType(uiTask.getUIType());
        return queue.contains(uiTask);
    }

    public synchronized boolean isEmpty() {
        return mTotalUITasksSizeAcrossUIType == 0;
    }

    /**
     *  Removes UITask from the highest priority
     */
    public synchronized UITask removeFirst() {
        // Ascending key order gives the highest preference first: with both types queued, an
        // ATB_CONSENT_APPROVAL task (priority 0) is returned before a TIV_APPROVAL task (priority
        // 1). Returns null when every deque is empty.
        for (final Map.Entry<UIType, LinkedBlockingDeque<UITask>> entry : mPendingQueueTreeMap.entrySet()) {
            final LinkedBlockingDeque<UITask> uiTaskQueue = entry.getValue();
            if (!uiTaskQueue.isEmpty()) {
                final UITask uiTask = uiTaskQueue.pollFirst();
                mTotalUITasksSizeAcrossUIType--;
                return uiTask;
            }
        }
        return null;
    }

    /**
     *  Removes UITask from the lowest priority
     */
    public synchronized UITask removeLast() {
        // Walks priorities from last to first and takes the tail of the first non-empty deque, the
        // reverse of removeFirst.
        for (final UIType key : mPendingQueueTreeMap.descendingKeySet()) {
            final LinkedBlockingDeque<UITask> uiTaskQueue = mPendingQueueTreeMap.get(key);
            if (uiTaskQueue != null && !uiTaskQueue.isEmpty()) {
                final UITask uiTask = uiTaskQueue.pollLast();
                mTotalUITasksSizeAcrossUIType--;
                return uiTask;
            }
        }
        return null;
    }


    public synchronized int size() {
        return mTotalUITasksSizeAcrossUIType;
    }
}
