/*
 * Maps three image kinds to lowercase wire strings exposed through NamedEnum.getValue.
 */
package com.amazon.atv.featureconfig;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Enum to capture type of image
 */
public enum ImageType implements NamedEnum {
  SERIES("series"),
  EPISODE("episode"),
  SEASON("season");
  public final String strValue;
  
  ImageType(String strValue) {
    this.strValue = strValue;
  }
  
  /**
   * Returns the wire string, e.g. SEASON gives "season".
   */
  @Override
  public String getValue() {
    return strValue;
  }
}
