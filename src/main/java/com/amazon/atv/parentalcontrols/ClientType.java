/*
 * Names the two kinds of client, each paired with the lowercase string that getValue returns.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.util.json.NamedEnum;

  public enum ClientType implements NamedEnum {
    /** Device client */
    DEVICE("device"),
    /** Website client */
    WEBSITE("website");

    public final String strValue;

    private ClientType(final String strValue) {
      this.strValue = strValue;
    }

    @Override
    public String getValue() {
      return strValue;
    }
  }
