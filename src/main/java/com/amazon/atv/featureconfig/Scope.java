package com.amazon.atv.featureconfig;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Enum to capture type scope of a config.
 * 
 * DEVICE - Scope for device
 * CUSTOMER - Scope for customer
 */
public enum Scope implements NamedEnum {
  /**
   * getValue returns the lowercase strValue as the wire form, not the constant name.
   */
  DEVICE("device"),
  CUSTOMER("customer");
  public final String strValue;
  
  Scope(String strValue) {
    this.strValue = strValue;
  }
  
  @Override
  public String getValue() {
    return strValue;
  }
}
