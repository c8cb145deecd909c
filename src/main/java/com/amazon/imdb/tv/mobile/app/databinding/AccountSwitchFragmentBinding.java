/*
 * Declares no view fields, so a caller reaches the layout only through getRoot. inflate passes the
 * layout id and the default binding component to ViewDataBinding.inflateInternal, which inflates
 * the layout and returns the matching Impl instance typed as this class; attachToRoot decides
 * whether the root joins the given parent.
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

/** Binding of layout {@code account_switch_fragment}: the views it holds by id. */
public abstract class AccountSwitchFragmentBinding extends ViewDataBinding {
  protected AccountSwitchFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  @NonNull
  public static AccountSwitchFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<AccountSwitchFragmentBinding>inflateInternal(inflater, R.layout.account_switch_fragment, root, attachToRoot,
        DataBindingUtil.getDefaultComponent());
  }
}
