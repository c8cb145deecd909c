/*
 * mapBindings walks the inflated tree and places each view whose id is in the static table into
 * its slot. The private constructor casts slots 1 to 5 into the base fields, clears the root's
 * layout tag, stores itself on the root and marks itself dirty. Its screen-size subclasses reuse
 * all of this unchanged.
 */
package com.amazon.imdb.tv.mobile.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.amazon.imdb.tv.mobile.app.R;

/** Binding of layout {@code omega_screen}; it binds no variables, so executeBindings only clears the dirty flags. */
public class OmegaScreenBindingImpl extends OmegaScreenBinding {
  @Nullable
  private static final IncludedLayouts sIncludes = null;
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    // Slots follow the constructor's argument order: 1 and 2 are buttons, 3 to 5 text views; a
    // mismatch throws ClassCastException at construction.
    sViewsWithIds.put(R.id.back_to_freevee, 1);
    sViewsWithIds.put(R.id.go_to_prime_video, 2);
    sViewsWithIds.put(R.id.omega_new_home_body, 3);
    sViewsWithIds.put(R.id.omega_new_home_header, 4);
    sViewsWithIds.put(R.id.omega_new_home_title, 5);
  }

  private long mDirtyFlags = 0xffffffffffffffffL;

  public OmegaScreenBindingImpl(@Nullable DataBindingComponent bindingComponent, View root) {
    // Size 6: the root in slot 0 plus five mapped views.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }

  private OmegaScreenBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0, (android.widget.Button) bindings[1], (android.widget.Button) bindings[2], (android.widget.TextView) bindings[3], (android.widget.TextView) bindings[4], (android.widget.TextView) bindings[5]);
    ((View) bindings[0]).setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      // Sets one dirty bit and asks for a rebind; executeBindings later resets it to zero, which
      // is what hasPendingBindings reports.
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
