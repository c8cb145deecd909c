/*
 * Dagger factory that returns a new AndroidPlatform on every get() call, shared through one
 * INSTANCE.
 */
package com.amazon.avod.media.framework.platform;

import dagger.internal.Factory;

public final class AndroidPlatform_Factory implements Factory<AndroidPlatform> {
  public static final AndroidPlatform_Factory INSTANCE = new AndroidPlatform_Factory();

  @Override
  public AndroidPlatform get() {
    return new AndroidPlatform();
  }
}
