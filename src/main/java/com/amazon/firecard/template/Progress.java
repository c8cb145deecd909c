/*
 * Defines a progress bar as a current value and the value at which the bar is full.
 * DEFAULT_PROGRESS_MAX of 100 is the shared default maximum, and copy must return a Progress.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.Copyable;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Progress configuration for a progress bar in a display card.
 *
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public interface Progress extends Copyable {

  int DEFAULT_PROGRESS_MAX = 100;

  int getProgress();

  /**
   * Returns the progress value at which the progress bar is full.
   */
  int getMaxProgress();

  @Override Progress copy();
}
