/*
 * Only _all, zero, is defined; data binding uses it for all properties.
 */
package com.amazon.imdb.tv.mobile.app;

/** Ids of the data-binding variables; the app's layouts declare none. */
public class BR {
  public static final int _all = 0;
}
