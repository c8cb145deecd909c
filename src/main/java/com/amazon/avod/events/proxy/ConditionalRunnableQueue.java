package com.amazon.avod.events.proxy;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A queue that allows to conditionally run Runnables. Runnables are held in the queue until
 * {@link #mIsConditionMet} is set to true.
 */
public class ConditionalRunnableQueue {
    /**
     * A condition to trigger runnables in the queue to be executed.
     */
    public boolean mIsConditionMet = false;

    /**
     * Runnables waiting for the condition to be met.
     */
    public final Queue<Runnable> mActions = new LinkedList<>();
}
