/*
 * Gives the two navigation buttons and the three text views of omega_screen as final non-null
 * fields that the Impl sets once. inflate passes the layout id and the default component to
 * ViewDataBinding.inflateInternal, which returns the Impl class of whichever screen-size variant
 * was inflated, typed as this base.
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

/** Binding of layout {@code omega_screen}: the views it holds by id. */
public abstract class OmegaScreenBinding extends ViewDataBinding {
  @NonNull
  public final android.widget.Button backToFreevee;

  @NonNull
  public final android.widget.Button goToPrimeVideo;

  @NonNull
  public final android.widget.TextView omegaNewHomeBody;

  @NonNull
  public final android.widget.TextView omegaNewHomeHeader;

  @NonNull
  public final android.widget.TextView omegaNewHomeTitle;

  /**
   * Argument order follows the Impl's bindings slots 1 to 5; swapping two views of the same type
   * would still compile and bind the wrong view.
   */
  protected OmegaScreenBinding(Object _bindingComponent, View _root, int _localFieldCount, android.widget.Button backToFreevee, android.widget.Button goToPrimeVideo, android.widget.TextView omegaNewHomeBody, android.widget.TextView omegaNewHomeHeader, android.widget.TextView omegaNewHomeTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.backToFreevee = backToFreevee;
    this.goToPrimeVideo = goToPrimeVideo;
    this.omegaNewHomeBody = omegaNewHomeBody;
    this.omegaNewHomeHeader = omegaNewHomeHeader;
    this.omegaNewHomeTitle = omegaNewHomeTitle;
  }

  @NonNull
  public static OmegaScreenBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<OmegaScreenBinding>inflateInternal(inflater, R.layout.omega_screen, root, attachToRoot,
        DataBindingUtil.getDefaultComponent());
  }
}
