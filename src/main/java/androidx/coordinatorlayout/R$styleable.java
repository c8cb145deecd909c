/*
 * Holds static attribute id arrays for the coordinator layout; the private constructor prevents
 * instantiation.
 */
package androidx.coordinatorlayout;

public final class R$styleable {
  public static final int[] CoordinatorLayout = new int[] {
    2130969080,
    2130969455
  };

  public static final int[] CoordinatorLayout_Layout = new int[] {
    16842931,
    2130969088,
    2130969089,
    2130969090,
    2130969135,
    2130969144,
    2130969145
  };

  private R$styleable() {
  }
}
