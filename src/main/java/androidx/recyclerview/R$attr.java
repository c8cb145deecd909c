/*
 * Points this library's single attribute id at the app's merged resource value.
 */
package androidx.recyclerview;

/** The attribute ids of this library that its views read, as the app's resource table numbers them. */
public final class R$attr {
  public static final int recyclerViewStyle = com.amazon.imdb.tv.mobile.app.R.attr.recyclerViewStyle;

  private R$attr() {
  }
}
