/*
 * Reports whether player SDK initialization succeeded, with a message on failure.
 */
package com.amazon.imdb.tv.player.callback;

public interface PlayerSdkInitializationListener {
  void onSuccess();

  void onFailure(String errorMessage);
}
