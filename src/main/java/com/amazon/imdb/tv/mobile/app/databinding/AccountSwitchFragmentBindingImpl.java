/*
 * Built from an inflated root: mapBindings collects the root into a one-slot array, the root's
 * layout tag is cleared and the binding is stored on the root, then invalidateAll schedules a
 * rebind. The dirty-flag long is read and written only under the instance lock.
 */
package com.amazon.imdb.tv.mobile.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.amazon.imdb.tv.mobile.app.R;

/** Binding of layout {@code account_switch_fragment}; it binds no variables, so executeBindings only clears the dirty flags. */
public class AccountSwitchFragmentBindingImpl extends AccountSwitchFragmentBinding {
  @Nullable
  private static final IncludedLayouts sIncludes = null;
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
  }

  /**
   * Starts with every bit set; the constructor narrows it to one bit before any rebind runs.
   */
  private long mDirtyFlags = 0xffffffffffffffffL;

  public AccountSwitchFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent, View root) {
    // One slot: index 0 is the root, since the empty id table maps no other views.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
  }

  private AccountSwitchFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0);
    ((View) bindings[0]).setTag(null);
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
