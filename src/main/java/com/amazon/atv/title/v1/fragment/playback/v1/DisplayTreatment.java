/*
 * Lists six display treatment constants, each holding a string equal to its own name, which
 * getValue returns to satisfy the NamedEnum contract.
 */
package com.amazon.atv.title.v1.fragment.playback.v1;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

public enum DisplayTreatment implements NamedEnum {
  UHD("UHD"),
  SD("SD"),
  PRIME("PRIME"),
  RENTAL("RENTAL"),
  HD("HD"),
  PURCHASE("PURCHASE");

  public final String strValue;

  DisplayTreatment(final String strValue) {
    this.strValue = strValue;
  }

  @Nonnull
  @Override
  public String getValue() {
    return strValue;
  }
}
