/*
 * A Thread that raises or lowers its own Linux thread priority at the start of run, through
 * android.os.Process.setThreadPriority, and then runs exactly as a plain Thread would. Each
 * constructor mirrors a Thread constructor and only adds the priority value, which takes effect
 * once the thread starts, not when it is built.
 */
package com.amazon.firecard.utility;

public class PrioritizedThread extends Thread {
  private final int priority;

  public PrioritizedThread(int priority) {
    this.priority = priority;
  }

  @Override // java.lang.Thread, java.lang.Runnable
  public void run() {
    // The call acts on the calling thread, so it must be made here inside run; making it in a
    // constructor would change the priority of whichever thread created this object.
    android.os.Process.setThreadPriority(this.priority);
    super.run();
  }

  public PrioritizedThread(Runnable runnable, int priority) {
    super(runnable);
    this.priority = priority;
  }

  public PrioritizedThread(Runnable runnable, String threadName, int priority) {
    super(runnable, threadName);
    this.priority = priority;
  }

  public PrioritizedThread(String threadName, int priority) {
    super(threadName);
    this.priority = priority;
  }

  public PrioritizedThread(ThreadGroup group, Runnable runnable, int priority) {
    super(group, runnable);
    this.priority = priority;
  }

  public PrioritizedThread(ThreadGroup group, Runnable runnable, String threadName, int priority) {
    super(group, runnable, threadName);
    this.priority = priority;
  }

  public PrioritizedThread(ThreadGroup group, String threadName, int priority) {
    super(group, threadName);
    this.priority = priority;
  }

  public PrioritizedThread(ThreadGroup group, Runnable runnable, String threadName, long stackSize, int priority) {
    super(group, runnable, threadName, stackSize);
    this.priority = priority;
  }
}
