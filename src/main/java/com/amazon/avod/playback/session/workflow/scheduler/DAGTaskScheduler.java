package com.amazon.avod.playback.session.workflow.scheduler;

import com.amazon.avod.playback.session.workflow.events.TaskCompletedEvent;
import com.amazon.avod.playback.session.workflow.events.TaskFailedEvent;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * A thread pool based {@link TaskScheduler} that performs topological sorting while executing
 * tasks. Uses a thread pool executor to execute Tasks which are Runnables. A sorted set is used
 * to ensure ordering of tasks while adding new tasks.
 *
 * One of the {@link TaskScheduler#addTask} methods is used to add a task and the scheduler does
 * not execute them until {@link TaskScheduler#startProcessing} is called. The
 * {@link TaskScheduler#stopProcessingAndExecuteTask} call discards pending tasks, schedules a
 * task that calls abort on any running task and then executes the given task.
 *
 * Thread safety : state is guarded by {@link DAGTaskScheduler#mPendingTasksSetLock}.
 * A task can be added to the scheduler only if the scheduler is waiting or stopping; otherwise
 * {@link DAGTaskScheduler#addTask} returns false.
 */
public class DAGTaskScheduler implements TaskScheduler {

    /** State of the {@link com.amazon.avod.playback.session.workflow.scheduler.DAGTaskScheduler}*/
    public enum EngineState {
        // scheduler is instantiated and can execute pending task
        // when start processing is called
        WAITING(true),

        // scheduler submits pending tasks whose dependencies have completed. Tasks cannot be
        // added in this state.
        RUNNING(false),

        // this is the state after stopProcessingAndExecuteTask is called.
        STOPPING(true),

        // an error occurred, no tasks can be executed anymore and the scheduler should be
        // discarded
        ERROR(false);

        /** Whether we can add tasks to the scheduler or not */
        public final boolean mAcceptingTasks;

        EngineState(final boolean acceptingTasks) {
            mAcceptingTasks = acceptingTasks;
        }
    }

    /**
     * A wrapper class to pack a {@link com.amazon.avod.playback.session.workflow.scheduler.Task} and its dependency set inside.
     */
    public static class Item implements Comparable {
        /**
         * Guaranteed unique ID for each individual task.
         */
        public final UUID mUUID = UUID.randomUUID();

        public final Task mTask;

        /**
         * Each task added to a scheduler should come with a dependencySet which can be empty, and
         * if the task is complex, the dependency set will contain all the uncompleted tasks of the
         * complex operation that have to complete before the task started executing.
         */
        public final Set<Task> mDependencySet;

        /**
         * The set is stored as given, not copied. markCompleted removes entries from it, so it
         * must support remove unless it is empty, and callers must not reuse it.
         */
        public Item(Task task, Set<Task> dependencies) {
            mTask = task;
            mDependencySet = dependencies;
        }

        @Override
        public int compareTo(Object other) {
            // Orders by the number of remaining dependencies, then by UUID. first() is therefore
            // the item closest to ready, and only the same Item compares as 0. Two items wrapping
            // the same task are both kept.
            final Item otherItem = (Item) other;
            if (equals(otherItem)) {
                return 0;
            } else {
                // Sizes are never negative, so this subtraction cannot overflow.
                final int sizeCompare = getDependencySetSize() - otherItem.getDependencySetSize();
                return sizeCompare != 0 ? sizeCompare : mUUID.compareTo(otherItem.mUUID);
            }
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            Item itemToCompare = (Item) other;
            // Equality depends on the UUID only; the task and its dependencies play no part.
            return (mUUID.equals(itemToCompare.mUUID));
        }

        public int getDependencySetSize() {
            return mDependencySet.size();
        }

        @Override
        public int hashCode() {
            return mUUID.hashCode();
        }
    }

    /**
     * Aborts a fixed set of tasks captured when stopping began. It is added with no dependencies,
     * so it is first in line.
     */
    public static class CallAbortTask extends BaseTask {
        public final Set<Task> mTasks;

        public CallAbortTask(@Nonnull final EventBus eventBus,
                @Nonnull final Set<Task> tasks) {
            super(eventBus);
            mTasks = tasks;
        }

        @Override
        public void execute() {
            // The set is not updated as tasks finish, so abort may be called on tasks that have
            // already completed.
            for (final Task task : mTasks) {
                task.abort();
            }
        }

        @Override
        public void run() {
            notifyTaskStarted();
            execute();
            // The completion event frees this item's slot in the scheduler. Without it the item
            // would stay in mRunningItems.
            notifyTaskSuccess();
        }

        @Override
        public void abort() {
            //TODO : Under what circumstances can this itself be scheduled?
        }
    }

    /** A sorted set of {@link Task}s to be run topologically sorted. This must not be null. */
    public final SortedSet<Item> mPendingItems;

    /** List of running task dependency items. */
    public final Set<Item> mRunningItems;

    /**
     * List of dependency items that will be transferred into pending items during scheduler
     * termination. This is needed to not interfere with pending items while scheduler is
     * stopping.
     **/
    public final Set<Item> mTasksWaitingForShutdownComplete;

    /** The {@link EventBus} to use to respond to events. This must not be null. */
    public final EventBus mEventBus;

    /** The {@link ExecutorService} that defines the thread pool that executes tasks. */
    public final ExecutorService mExecutorService;

    /**
     * Max running Task count. This is used while replenishing thread pool executor queue.
     */
    public final int mMaxConcurrentTasks;

    /**
     * This object is used as a unique lock to synchronize this object's state. This value is
     * never null or changed.
     */
    public final Object mPendingTasksSetLock = new Object();

    /**
     * Last task that will be added to the execution DAG. This is used to guarantee that when
     * the scheduler is done executing all pending tasks, it will go back to a state where it
     * waits for more tasks to be added to the DAG.
     * It is added by `stopProcessingAndExecuteTask` and runs after the task passed to it has
     * completed.
     **/
    public final Task mEndPlanTask;

    /**
     * Current {@link com.amazon.avod.playback.session.workflow.scheduler.DAGTaskScheduler} state
     */
    public EngineState mCurrentEngineState = EngineState.WAITING;

    /**
     * Synchronized with pending items set
     */
    public boolean mShouldStartImmediately = false;

    /**
     *
     * @param eventBus EventBus to post tasks' completion events. This must not be null.
     * @param maxConcurrentTasks Maximum size of thread pool executed to be used for task
     *                           execution. This must be at least 1.
     * @param executorService the executor service that will be used to hand over tasks to a
     *                        thread pool.
     */
    public DAGTaskScheduler(@Nonnull final EventBus eventBus,
            final int maxConcurrentTasks,
            @Nonnull final ExecutorService executorService) {
        Preconditions.checkNotNull(eventBus, "eventBus");
        mEventBus = eventBus;

        Preconditions.checkNotNull(executorService, "executorService");
        mExecutorService = executorService;

        Preconditions2.checkAtLeast(maxConcurrentTasks, 1, "maxConcurrentTasks");
        mMaxConcurrentTasks = maxConcurrentTasks;

        // TreeSet ordering comes from Item.compareTo, which relies on an item's dependency count
        // not changing while the item sits in the set.
        mPendingItems = new TreeSet<>();
        mRunningItems = new HashSet<>();
        mTasksWaitingForShutdownComplete = new HashSet<>();
        // The scheduler only hears TaskCompletedEvent and TaskFailedEvent posted on this same bus.
        mEventBus.register(this);

        // Runs last in a stop sequence and decides whether the scheduler leaves STOPPING.
        mEndPlanTask = new BaseTask(eventBus) {
            @Override
            public void execute() {
                synchronized (mPendingTasksSetLock) {
                    DLog.logf("DAGTaskScheduler - Terminate complete. Tasks waiting to be " +
                            "scheduled: %s", mTasksWaitingForShutdownComplete.size());
                    // Make sure all pending items have completed their execution before
                    // transitioning back to WAITING state
                    if (mPendingItems.isEmpty()) {
                        // Buffered tasks are promoted only when nothing else is pending. For
                        // example, a second stop leaves its own abort and end-plan items pending.
                        // The first end-plan run then keeps STOPPING, and the later run makes the
                        // transition.
                        mPendingItems.addAll(mTasksWaitingForShutdownComplete);
                        // if startProcessing was called, then run immediately
                        if (mShouldStartImmediately) {
                            DLog.logf("DAGTaskScheduler - Transition from %s TO %s",
                                    mCurrentEngineState, EngineState.RUNNING);
                            // There is no trySchedule here. Promoted items are submitted when this
                            // task's own completion event, posted after execute returns, is
                            // handled.
                            mCurrentEngineState = EngineState.RUNNING;
                            mShouldStartImmediately = false;
                        } else {
                            DLog.logf("DAGTaskScheduler - Transition from %s TO %s",
                                    mCurrentEngineState, EngineState.WAITING);
                            mCurrentEngineState = EngineState.WAITING;
                        }
                    }
                    // Cleared in both branches, so buffered tasks that were not promoted here are
                    // dropped.
                    mTasksWaitingForShutdownComplete.clear();
                }
            }

            @Override
            public void abort() {
            }

            @Override
            public void run() {
                notifyTaskStarted();
                execute();
                notifyTaskSuccess();
            }
        };
    }

    /**
     * Adds a {@link Task} along with itself and a set of {@link Task}s that this task depends on
     * to {@link DAGTaskScheduler#mPendingItems}. The added task will wait for the dependencies to
     * execute before executing itself.
     *
     * @param task the task to execute. This cannot be null. This may be a
     *                      complex {@link Task}.
     * @param dependencies a non-null set of tasks on which 'task' is blocked.
     * @return true if the task has been added successfully, false otherwise
     */
    public boolean addTask(@Nonnull final Task task,
            @Nonnull final Task... dependencies) {

        Preconditions.checkNotNull(task, "task");
        Preconditions.checkNotNull(dependencies, "dependencies");

        synchronized (mPendingTasksSetLock) {
            // Tasks are refused in RUNNING and ERROR; only WAITING and STOPPING accept them.
            if (!mCurrentEngineState.mAcceptingTasks) {
                DLog.errorf("DAGTaskScheduler - Trying to addTask while not accepting tasks. This is probably a bug.");
                return false;
            }
            // Duplicate dependencies collapse into one. With no dependencies, the task is ready at
            // once.
            final Set<Task> dependencySet = Sets.newHashSetWithExpectedSize(dependencies.length);
            Collections.addAll(dependencySet, dependencies);
            // During STOPPING, new tasks are buffered. They neither run before the end-plan task
            // nor stop its check for an empty pending set from passing.
            if (mCurrentEngineState != EngineState.STOPPING) {
                return mPendingItems.add(new Item(task, dependencySet));
            } else {
                return mTasksWaitingForShutdownComplete.add(new Item(task, dependencySet));
            }
        }
    }

    /**
     * Method to add a new task which depend only on running tasks to the DAG.
     *
     * @param task the task to execute. This cannot be null. This may be a
     *                      complex {@link Task}.
     *
     * @return true if the task has been added successfully, false otherwise.
     */
    public final boolean addTaskDependingOnRunningTasks(@Nonnull final Task task) {

        Preconditions.checkNotNull(task, "task");

        // Unlike addTask, there is no state check here; the item goes straight into mPendingItems
        // in any state.
        synchronized (mPendingTasksSetLock) {
            // This is a snapshot taken at call time; tasks submitted later are not waited for.
            Set<Task> uncompletedTasks = getRunningTasks();
            return mPendingItems.add(new Item(task, uncompletedTasks));
        }
    }

    /**
     * Method to add a new task which depend on pending and running tasks to the DAG.
     *
     * @param task the task to execute. This cannot be null. This may be a
     *                      complex {@link Task}.
     *
     * @return true if the task has been added successfully, false otherwise.
     */
    public final boolean addTaskDependingOnScheduledTasks(@Nonnull final Task task) {

        Preconditions.checkNotNull(task, "task");

        synchronized (mPendingTasksSetLock) {
            Set<Task> uncompletedTasks = getRunningTasks();
            // Pending tasks are added to the fresh set returned by getRunningTasks, which the new
            // item then owns.
            for (Item pendingItem : mPendingItems) {
                uncompletedTasks.add(pendingItem.mTask);
            }
            return mPendingItems.add(new Item(task, uncompletedTasks));
        }
    }

    /**
     * Gets a {@link Set} of all the uncompleted {@link Task}s in {@link DAGTaskScheduler#mRunningItems}.
     *
     * @return non-null a {@link Set} of {@link Task}s
     */
    public final Set<Task> getRunningTasks () {

        synchronized (mPendingTasksSetLock) {
            // A new set is built on each call, so callers may modify or keep it.
            HashSet<Task> runningTasks = new HashSet<>();
            for (Item item : mRunningItems) {
                runningTasks.add(item.mTask);
            }
            return runningTasks;
        }
    }


    /**
     * Called when a task has completed. Removes the {@link Task} from the
     * dependency {@link Set} of all {@link com.amazon.avod.playback.session.workflow.scheduler.DAGTaskScheduler.Item}s in
     * {@link DAGTaskScheduler#mPendingItems} and re-sorts the affected items.
     *
     * @param task The {@link Task} which has completed, can be a sub task of a complex task.
     *              This argument must not be null.
     */
    public final void markCompleted(@Nonnull final Task task) {

        synchronized (mPendingTasksSetLock) {
            final Iterator<Item> pendingItemInterator = mPendingItems.iterator();
            final List<Item> completedItemList = new ArrayList<>();
            while (pendingItemInterator.hasNext()) {
                final Item pendingItem = pendingItemInterator.next();
                // Removing a dependency changes the item's sort key. The item is taken out through
                // the iterator, which deletes the current node without comparing keys, and is
                // re-inserted below at its new position.
                if (pendingItem.mDependencySet.remove(task)) {
                    // Item may be completed, move it to buffer
                    completedItemList.add(pendingItem);
                    pendingItemInterator.remove();
                }
            }
            // Items were removed and might change their position.
            // There might be a more efficient way, but that will require keeping a very complex tree.
            mPendingItems.addAll(completedItemList);
        }
    }

    /**
     * Responds to the completion of a {@link Task} by doing the following:
     * <ol>
     * <li>Removing it from {@link DAGTaskScheduler#mRunningItems}.</li>
     * <li>Calls {@link DAGTaskScheduler#trySchedule()}.</li>
     * </ol>
     *
     * @param taskCompletedEvent information about what {@link Task} completed and its results.
     *                           This value must not be null.
     */
    @Subscribe
    public void onTaskCompleted(@Nonnull final TaskCompletedEvent taskCompletedEvent) {
        Preconditions.checkNotNull(taskCompletedEvent, "taskCompletedEvent");

        synchronized (mPendingTasksSetLock) {
            final Task task = taskCompletedEvent.mTask;
            // Dependents are unblocked only if the task is found in mRunningItems.
            removeFinishedTask(task);
        }
        // Called outside the lock block; trySchedule takes the lock itself and submits nothing in
        // WAITING or ERROR.
        trySchedule();
    }

    /**
     * Responds to a {@link Task} failure by:
     * <ol>
     * <li>Removing the task itself from mRunningItems.</li>
     * <li>Transitioning to ERROR if the scheduler was not stopping, otherwise calling
     * {@link DAGTaskScheduler#trySchedule()}.</li>
     * </ol>
     *
     * @param taskFailedEvent information about what {@link Task} failed and its results.
     *                        This value must not be null.
     */
    @Subscribe
    public void onTaskFailed(@Nonnull final TaskFailedEvent taskFailedEvent) {
        Preconditions.checkNotNull(taskFailedEvent, "taskFailedEvent");

        synchronized (mPendingTasksSetLock) {
            final Task failedTask = taskFailedEvent.mTask;
            // A failed task still unblocks its dependents, just as a completed one does.
            removeFinishedTask(failedTask);
            // During STOPPING, failures of aborted tasks are expected and scheduling goes on. In
            // any other state, the scheduler enters ERROR and submits nothing more until a stop
            // moves it to STOPPING.
            if (mCurrentEngineState != EngineState.STOPPING) {
                DLog.errorf("DAGTaskScheduler - %s FAILED. DAG is in ERROR state. Look for a " +
                        "STOPPING event, otherwise it's a bug", failedTask.getClass().
                        getSimpleName());
                DLog.logf("DAGTaskScheduler - Transition from %s TO %s",
                        mCurrentEngineState, EngineState.ERROR);
                mCurrentEngineState = EngineState.ERROR;
                return;
            }
        }
        trySchedule();
    }

    /**
     * Pop the first dependency item having no-uncompleted task
     *
     * @return dependency item or null if no executable tasks
     */
    public final Item popDependency() {

        /** Ensuring there are no other tasks being added while we are iterating over the sorted
         * set. */
        synchronized (mPendingTasksSetLock) {
            if (mPendingItems.size() <= 0) {
                return null;
            }

            // Items sort by dependency count, so checking only the first item is enough. If it
            // still has dependencies, no item is ready.
            final Item firstItemInSet = mPendingItems.first();
            // sorted set contains sets with undetermined sizes. We pick the
            // smallest one to fire tasks as soon as possible. Only firing set with undetermined
            // size could cause useless CPU overhead. Checking for that.
            if (firstItemInSet.getDependencySetSize() == 0) {
                mPendingItems.remove(firstItemInSet);
                return firstItemInSet;
            } else {
                return null;
            }
        }
    }

    /**
     * Remove a finished task from the engine state
     *
     * @param task which finished, completed or failed
     */
    public final void removeFinishedTask(@Nonnull final Task task) {
        synchronized (mPendingTasksSetLock) {
            // Find the running item for this task.
            final Iterator< Item> iterator = mRunningItems.iterator();
            while (iterator.hasNext()) {
                final Item item = iterator.next();

                // Task equality decides the match. A task not running here, whether never
                // submitted or already removed, changes nothing.
                if (task.equals(item.mTask)) {
                    markCompleted(task);
                    iterator.remove();
                    // Only one item is removed. If the same task runs in two items, the other one
                    // stays until a second event arrives.
                    break;
                }
            }
        }
    }

    /**
     * Used to being to process tasks by submitting tasks to thread pool executor. To start
     * processing, call this once after registering a set of tasks to execute.
     */
    public void startProcessing() {
        synchronized (mPendingTasksSetLock) {
            // Note that this is quite harsh to throw an Exception on ERROR state but people
            // might be calling start processing during error.
            switch (mCurrentEngineState) {
                case WAITING:
                    // tasks were batched before startProcessing is called.
                    // Note that to take into account the case where DAG is stopping and
                    // possibly scheduling tasks, we still set this value to true.
                    // The state will be fixed when the all running tasks have been canceled and
                    // the remaining pending tasks completed.
                    mShouldStartImmediately = true;
                    DLog.logf("DAGTaskScheduler - Transition from %s TO %s",
                            mCurrentEngineState, EngineState.RUNNING);
                    mCurrentEngineState = EngineState.RUNNING;
                    trySchedule();
                    break;
                case RUNNING:
                    DLog.warnf("DAGTaskScheduler - Calling startProcessing twice. This is " +
                            "probably a bug.");
                    break;
                // Only records the request; mEndPlanTask applies it when it moves the scheduler
                // out of STOPPING.
                case STOPPING:
                    mShouldStartImmediately = true;
                    break;
                case ERROR:
                    // checkState(false) always throws IllegalStateException, so ERROR never
                    // reaches default.
                    Preconditions.checkState(false, "EngineState.ERROR");
                default:
                    break;
            }
        }

    }

    /**
     * Used to stop task execution. The scheduler schedules a task that calls
     * {@link Task#abort()} on the running tasks. Note that the scheduler will not make sure
     * that task cancellation was successful. The abortTask will be executed after the running
     * tasks. Remaining pending tasks will be discarded.
     *
     * @param abortTask Task that needs to be executed after the running task threads
     *                  are stopped or timed out. This cannot be null. This may be a complex
     *                  {@link Task}.
     **/
    public void stopProcessingAndExecuteTask(@Nonnull final Task abortTask) {
        synchronized (mPendingTasksSetLock) {
            // A stop cancels any earlier startProcessing request. Once the stop finishes, the
            // scheduler is WAITING unless startProcessing is called again.
            mShouldStartImmediately = false;
            if (mCurrentEngineState == EngineState.STOPPING) {
                DLog.warnf("DAGTaskScheduler - Trying to stop DAG engine while stopped. Emptying"
                        + " task buffer and moving on.");
                // A repeated stop discards the tasks that addTask buffered since the first stop.
                mTasksWaitingForShutdownComplete.clear();
                // The new task waits for all scheduled tasks, and the end plan task still makes
                // the scheduler transition back to WAITING
                addTaskDependingOnScheduledTasks(abortTask);
                // The end-plan item depends only on abortTask, which already waits for everything
                // scheduled.
                mPendingItems.add(new Item(mEndPlanTask, Sets.newHashSet(abortTask)));


            } else {
                DLog.logf("DAGTaskScheduler - Transition from %s TO %s",
                        mCurrentEngineState, EngineState.STOPPING);
                // Entered from WAITING, RUNNING or ERROR, so a stop also moves the scheduler out
                // of ERROR.
                mCurrentEngineState = EngineState.STOPPING;
                // Once we stop executing tasks, discard all that were added to mPendingItems.
                // Running tasks are aborted by a CallAbortTask.
                mPendingItems.clear();
                // The abort item has no dependencies but still needs a free slot. When all
                // mMaxConcurrentTasks slots are busy, it is submitted only after a running task
                // finishes.
                final Set<Task> endPlanDependencies = Sets.<Task>newHashSet(abortTask);
                if (!mRunningItems.isEmpty()) {
                    final Task callAbortTask = new CallAbortTask(mEventBus, getRunningTasks());
                    mPendingItems.add(new Item(callAbortTask, Collections.<Task>emptySet()));
                    endPlanDependencies.add(callAbortTask);
                }

                // abortTask waits for the tasks running now to complete or fail. It does not wait
                // for the CallAbortTask item.
                addTaskDependingOnRunningTasks(abortTask);
                // mEndPlanTask waits for abortTask and the CallAbortTask item, so it runs last in
                // this sequence.
                mPendingItems.add(new Item(mEndPlanTask, endPlanDependencies));
            }
        }

        // Called outside the lock, which trySchedule takes again. STOPPING allows submission, so
        // the abort items can start now.
        trySchedule();
    }

    /**
     * Submits pending items without uncompleted dependencies to the executor, up to the
     * maximum number of concurrent tasks.
     */
    public final void trySchedule() {
        synchronized (mPendingTasksSetLock) {
            // Only RUNNING and STOPPING submit tasks.
            if (mCurrentEngineState == EngineState.WAITING
                    || mCurrentEngineState == EngineState.ERROR) {
                return;
            }
            // For example, with a limit of 2 and 2 running items, nothing is submitted until one
            // of them finishes.
            while (mRunningItems.size() < mMaxConcurrentTasks) {
                final Item pendingItem = popDependency();
                if (pendingItem == null) {
                    return;
                }
                // Recorded before submit because the task may finish before submit returns, for
                // example on this thread, where the lock is re-entrant. Its completion event must
                // still find the item.
                mRunningItems.add(pendingItem);
                //TODO: Priority based - cost function to determine if the task should be run or not
                DLog.logf("DAG submitting %s thread count %s < thread max %s",
                        pendingItem.mTask.getClass(),
                        mRunningItems.size(), mMaxConcurrentTasks);
                mExecutorService.submit(pendingItem.mTask);
            }
        }
    }
}
