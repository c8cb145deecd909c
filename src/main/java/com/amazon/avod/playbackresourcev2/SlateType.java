/*
 * Lists the Intro and Outro slate kinds, reporting each by its constant name for JSON naming and
 * metrics.
 */
package com.amazon.avod.playbackresourcev2;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.util.json.NamedEnum;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Slate types Intro/Outro
 */
public enum SlateType implements MetricParameter, NamedEnum {
  Intro, Outro;

  /**
   * Filled once at class load with each constant's name, "Intro" and "Outro".
   */
  public static final Set<String> SLATE_TYPES = new HashSet<>();
  static {
    for (final SlateType type : SlateType.values()) {
      SLATE_TYPES.add(type.name());
    }
  }

  @Override
  @Nonnull
  public String getValue() {
    return name();
  }

  @Override
  public String toReportableString() {
    return name();
  }
}
