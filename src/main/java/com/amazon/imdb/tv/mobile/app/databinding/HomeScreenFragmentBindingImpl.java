/*
 * The static table maps each view id to a slot of the bindings array, mapBindings fills those
 * slots from the inflated tree, and the private constructor hands slots 1 to 3 to the base fields.
 * The dirty flags live in one long guarded by the instance lock.
 */
package com.amazon.imdb.tv.mobile.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.amazon.imdb.tv.mobile.app.R;

/** Binding of layout {@code home_screen_fragment}; it binds no variables, so executeBindings only clears the dirty flags. */
public class HomeScreenFragmentBindingImpl extends HomeScreenFragmentBinding {
  @Nullable
  private static final IncludedLayouts sIncludes = null;
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    // Slot numbers must match the casts in the private constructor: 1 is the footer, 2 sign-in, 3
    // skip.
    sViewsWithIds.put(R.id.footer_text, 1);
    sViewsWithIds.put(R.id.sign_in_button, 2);
    sViewsWithIds.put(R.id.skip_button, 3);
  }

  private long mDirtyFlags = 0xffffffffffffffffL;

  public HomeScreenFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent, View root) {
    // Array size 4 covers slot 0, the root, and the three mapped views.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }

  private HomeScreenFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0, (android.widget.TextView) bindings[1], (android.widget.Button) bindings[2], (android.widget.Button) bindings[3]);
    ((View) bindings[0]).setTag(null);
    // Stores this binding on the root after the inflation tag there was cleared, so
    // DataBindingUtil can find it from the view.
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      return mDirtyFlags != 0;
    }
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    return true;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized (this) {
      mDirtyFlags = 0;
    }
  }
}
