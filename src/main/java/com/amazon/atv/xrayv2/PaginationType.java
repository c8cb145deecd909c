/*
 * The pagination kinds a PaginationActionV2 can carry, each paired with the string that getValue
 * returns.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.NamedEnum;

public enum PaginationType
  implements NamedEnum
{
  WIDGETS("widgets"),  ITEMS("items");
  
  public final String strValue;
  
  private PaginationType(String strValue)
  {
    this.strValue = strValue;
  }
  
  public String getValue()
  {
    return strValue;
  }
}
