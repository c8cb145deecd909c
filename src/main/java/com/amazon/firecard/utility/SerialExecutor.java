/*
 * An ExecutorService type that marks one-at-a-time execution. The factory's only builder wraps
 * Executors.newSingleThreadExecutor, which runs tasks in order on one thread taken from the given
 * ThreadFactory.
 */
package com.amazon.firecard.utility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public interface SerialExecutor extends ExecutorService {

  public static final class Factory {
    private Factory() {
    }

    public static SerialExecutor newSingleThreadExecutor(ThreadFactory threadFactory) {
      return new SerialExecutorWrapper(Executors.newSingleThreadExecutor(threadFactory));
    }

    public static class SerialExecutorWrapper extends ExecutorServiceWrapper implements SerialExecutor {
      public SerialExecutorWrapper(ExecutorService executor) {
        super(executor);
      }
    }
  }
}
