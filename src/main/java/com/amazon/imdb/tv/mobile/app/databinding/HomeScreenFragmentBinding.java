/*
 * Exposes the footer text and the two buttons as non-null fields filled once by the Impl
 * constructor, so a fragment can wire click handlers without findViewById. inflate delegates to
 * ViewDataBinding.inflateInternal with the default component, which picks the Impl class for the
 * layout variant that was inflated.
 */
package com.amazon.imdb.tv.mobile.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.amazon.imdb.tv.mobile.app.R;

/** Binding of layout {@code home_screen_fragment}: the views it holds by id. */
public abstract class HomeScreenFragmentBinding extends ViewDataBinding {
  @NonNull
  public final android.widget.TextView footerText;

  @NonNull
  public final android.widget.Button signInButton;

  @NonNull
  public final android.widget.Button skipButton;

  /**
   * The fields are final, so the views stay fixed for the binding's whole life; the Impl passes
   * zero as _localFieldCount.
   */
  protected HomeScreenFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount, android.widget.TextView footerText, android.widget.Button signInButton, android.widget.Button skipButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.footerText = footerText;
    this.signInButton = signInButton;
    this.skipButton = skipButton;
  }

  @NonNull
  public static HomeScreenFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<HomeScreenFragmentBinding>inflateInternal(inflater, R.layout.home_screen_fragment, root, attachToRoot,
        DataBindingUtil.getDefaultComponent());
  }
}
