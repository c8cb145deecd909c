/*
 * Holds the RecyclerView attribute id array and named index constants that select positions within
 * it; the private constructor prevents instantiation.
 */
package androidx.recyclerview;

public final class R$styleable {
  public static final int[] RecyclerView = new int[] {
    16842948,
    16842987,
    16842993,
    2130968965,
    2130968966,
    2130968967,
    2130968968,
    2130968969,
    2130969087,
    2130969359,
    2130969436,
    2130969442
  };
  /**
   * Each constant below is a zero-based position in the RecyclerView array, running 0 through 11
   * in declaration order to cover its twelve entries; for example RecyclerView_spanCount = 10
   * selects the eleventh entry.
   */
  public static final int RecyclerView_android_orientation = 0;
  public static final int RecyclerView_android_clipToPadding = 1;
  public static final int RecyclerView_android_descendantFocusability = 2;
  public static final int RecyclerView_fastScrollEnabled = 3;
  public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
  public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
  public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
  public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
  public static final int RecyclerView_layoutManager = 8;
  public static final int RecyclerView_reverseLayout = 9;
  public static final int RecyclerView_spanCount = 10;
  public static final int RecyclerView_stackFromEnd = 11;

  private R$styleable() {
  }
}
