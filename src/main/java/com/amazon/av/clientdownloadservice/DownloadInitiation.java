/*
 * Distinguishes downloads started by a user from automatic ones; getValue yields the stored
 * string, identical to each constant's name.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.NamedEnum;

/**
 * The download initiation.
 */
public enum DownloadInitiation implements NamedEnum
{
  USER_INITIATED("USER_INITIATED"),
  AUTODOWNLOAD("AUTODOWNLOAD");
  
  public final String strValue;
  private DownloadInitiation(final String value)
  {
    this.strValue = value;
  }
  
  @Override
  public String getValue()
  {
    return strValue;
  }
}
