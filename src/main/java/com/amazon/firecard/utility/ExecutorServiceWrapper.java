/*
 * Delegates every ExecutorService and Executor method unchanged to one wrapped executor and
 * returns its results and exceptions as they are; unwrap exposes that executor. The class is not
 * final, so a subclass can override single calls to add behaviour while the rest keep delegating.
 */
package com.amazon.firecard.utility;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * {@link ExecutorService} that hands every call to the executor it wraps.
 */
public class ExecutorServiceWrapper implements ExecutorService, Wrapper<ExecutorService> {
    private final ExecutorService executor;

    /**
     * The executor is not checked; a null one fails only at the first delegated call.
     */
    public ExecutorServiceWrapper(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public ExecutorService unwrap() {
        return executor;
    }

    /**
     * Lifecycle calls act on the wrapped executor itself, so shutting down through the wrapper
     * also stops it for every other holder.
     */
    @Override
    public void shutdown() {
        executor.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return executor.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return executor.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return executor.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return executor.awaitTermination(timeout, unit);
    }

    /**
     * Futures come straight from the wrapped executor, so cancelling one cancels its task there.
     */
    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        return executor.submit(task, result);
    }

    @Override
    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        return executor.invokeAll(tasks);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException {
        return executor.invokeAll(tasks, timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        return executor.invokeAny(tasks);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return executor.invokeAny(tasks, timeout, unit);
    }

    /**
     * Runs or rejects the command as the wrapped executor does; the wrapper adds no queue of its
     * own.
     */
    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
