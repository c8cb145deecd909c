/*
 * Only forwards to OmegaScreenBindingImpl, so the sw600dp layout must contain the same five ids
 * with the same view types.
 */
package com.amazon.imdb.tv.mobile.app.databinding;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binding of the sw600dp variant of layout {@code omega_screen}, which holds the same views. */
public class OmegaScreenBindingSw600dpImpl extends OmegaScreenBindingImpl {
  public OmegaScreenBindingSw600dpImpl(@Nullable DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
