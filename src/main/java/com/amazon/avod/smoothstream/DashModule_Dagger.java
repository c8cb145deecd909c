/*
 * Provider that returns a new DashNativeLibrary as a LoadableNativeLibrary on each call and keeps
 * no instance between calls.
 */
package com.amazon.avod.smoothstream;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.smoothstream.dash.DashNativeLibrary;

public class DashModule_Dagger {
  /** Provide the Dash native library */
  public LoadableNativeLibrary provideDashNativeLibrary() {
    return new DashNativeLibrary();
  }
}
