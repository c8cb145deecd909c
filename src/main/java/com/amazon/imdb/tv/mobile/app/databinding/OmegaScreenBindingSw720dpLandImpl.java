/*
 * Forwards to OmegaScreenBindingImpl; the sw720dp-land layout therefore needs the same five ids
 * and view types as the base layout.
 */
package com.amazon.imdb.tv.mobile.app.databinding;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binding of the sw720dp-land variant of layout {@code omega_screen}, which holds the same views. */
public class OmegaScreenBindingSw720dpLandImpl extends OmegaScreenBindingImpl {
  public OmegaScreenBindingSw720dpLandImpl(@Nullable DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
