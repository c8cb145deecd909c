package androidx.recyclerview;

public final class R$styleable {
  /**
   * Attribute IDs for styled attributes. The position of each entry is its index.
   */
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

  private R$styleable() {
  }
}
