/*
 * A progress value whose maximum is always DEFAULT_PROGRESS_MAX (100), so the value reads directly
 * as a percent; for example, 40 means 40 of 100. Jackson rebuilds it from "progress" alone, and
 * copy creates a new instance from the current value.
 */
package com.amazon.firecard.template;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Basic percentage-based progress bar.
 *
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class PercentageProgress extends BaseProgress {
  public @JsonCreator
  PercentageProgress(
      @JsonProperty("progress")int progress) {
    super(progress, DEFAULT_PROGRESS_MAX);
  }

  @Override
  public Progress copy() {
    return new PercentageProgress(getProgress());
  }
}
