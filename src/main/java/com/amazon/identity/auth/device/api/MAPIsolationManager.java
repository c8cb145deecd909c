/*
 * Static entry point that checks or switches whether the app runs in isolated mode or SSO mode by
 * passing the context to IsolatedModeSwitcher. Every method holds the class lock, so calls through
 * this class never overlap.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

import com.amazon.identity.auth.device.framework.IsolatedModeSwitcher;

public final class MAPIsolationManager
{
  private static final String TAG = MAPIsolationManager.class.getName();

  /**
   * The throw also stops instantiation through reflection.
   */
  private MAPIsolationManager()
  {
    throw new UnsupportedOperationException(
        "This is a utility class and cannot be instantiated");
  }

  public static synchronized boolean isAppInIsolatedMode(final Context context)
  {
    return IsolatedModeSwitcher.isAppInIsolatedMode(context);
  }

  public static synchronized boolean clientDrivenSwitchAppToIsolatedMode(final Context context)
  {
    return IsolatedModeSwitcher.clientDrivenSwitchAppToIsolatedMode(context);
  }

  public static synchronized boolean clientDrivenSwitchAppToSSOMode(final Context context)
  {
    return IsolatedModeSwitcher.clientDrivenSwitchAppToSSOMode(context);
  }
}
