/*
 * Adds nothing: the constructor forwards to the parent, which maps the same three ids, so the
 * sw600dp layout must keep them.
 */
package com.amazon.imdb.tv.mobile.app.databinding;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binding of the sw600dp variant of layout {@code home_screen_fragment}, which holds the same views. */
public class HomeScreenFragmentBindingSw600dpImpl extends HomeScreenFragmentBindingImpl {
  public HomeScreenFragmentBindingSw600dpImpl(@Nullable DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
