/*
 * Final application class that inherits all behaviour from MainApplication.
 */
package com.amazon.imdb.tv.mobile.app;

public final class PlatformApplication extends MainApplication {
  public PlatformApplication() {

  }
}
