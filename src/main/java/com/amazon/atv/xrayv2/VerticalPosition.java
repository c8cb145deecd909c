/*
 * Enumerates three vertical positions, each paired with the lower-case string getValue returns for
 * JSON matching.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.NamedEnum;

public enum VerticalPosition implements NamedEnum {
  
  CENTER("center"),
  TOP("top"),
  BOTTOM("bottom");

  public final String strValue;
  
  private VerticalPosition(final String strValue) {
    this.strValue = strValue;
  }

  @Override
  public String getValue() {
    return strValue;
  }
}
