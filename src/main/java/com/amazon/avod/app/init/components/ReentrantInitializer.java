package com.amazon.avod.app.init.components;

import com.amazon.avod.core.InitializationException;
import com.amazon.avod.threading.Watchdog;
import com.amazon.avod.util.InitializationLatch;

import java.util.Locale;

/**
 * Base class for initialization components whose work is performed in {@link #initialize()}
 * once the dependencies latch has been released.
 */
public abstract class ReentrantInitializer {
  public final InitializationLatch mDependenciesLatch;
  public final Object mStartInitializationLock;
  public boolean mHasInitializationStarted;

  /**
   * Initializes a new instance.
   */
  public ReentrantInitializer() {
    // The latch name is the runtime subclass name plus "Dependencies", e.g.
    // "FooInitializer:Dependencies". Locale.US keeps formatting independent of the device locale.
    mDependenciesLatch = new InitializationLatch(String.format(Locale.US, "%s:%s", getClass().getSimpleName(), "Dependencies"), Watchdog.SingletonHolder.INSTANCE);
    mStartInitializationLock = new Object();
    mHasInitializationStarted = false;
  }

  public abstract void initialize() throws InitializationException;
}
