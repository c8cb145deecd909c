/*
 * Left and right positions; each constant carries the lowercase string that getValue returns for
 * NamedEnum.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.NamedEnum;

public enum HorizontalPosition implements NamedEnum {
  LEFT("left"),
  RIGHT("right");

  public final String strValue;

  HorizontalPosition(final String _strValue) {
    this.strValue = _strValue;
  }

  public String getValue() {
    return this.strValue;
  }
}
