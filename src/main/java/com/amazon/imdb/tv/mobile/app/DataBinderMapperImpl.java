/*
 * Resolves generated data-binding classes for three layouts. A static table turns a layout
 * resource id into a local index from 1 to 3. getDataBinder then matches the root view's tag
 * exactly against each resource-qualified variant of that layout and builds that variant's binding
 * class. getLayoutId goes the other way, from a tag back to a layout resource id.
 * collectDependencies hands the framework one extra mapper, the library's base-adapters mapper.
 */
package com.amazon.imdb.tv.mobile.app;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // A capacity of 1 matches the single dependency added below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
  /**
   * Maps each layout resource id to a local index. SparseIntArray.get returns 0 for any id not put
   * here, which is why 0 means "not ours".
   */
  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.amazon.imdb.tv.mobile.app.R.layout.account_switch_fragment, 1);

    INTERNAL_LAYOUT_ID_LOOKUP.put(com.amazon.imdb.tv.mobile.app.R.layout.home_screen_fragment, 2);

    INTERNAL_LAYOUT_ID_LOOKUP.put(com.amazon.imdb.tv.mobile.app.R.layout.omega_screen, 3);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example, omega_screen's resource id yields 3, while an unknown id yields 0 and skips
    // straight to the final return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is the only way to tell the layout variants apart, so a tagless view throws here
      // instead of returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          // This layout has only one variant, so any other tag throws.
          if ("layout/account_switch_fragment_0".equals(tag)) {
            return new com.amazon.imdb.tv.mobile.app.databinding.AccountSwitchFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for account_switch_fragment is invalid. Received: " + tag);
        }
        case  2: {
          // Tags are compared by exact equality, so the order of these checks never changes which
          // binding is built.
          if ("layout-sw600dp/home_screen_fragment_0".equals(tag)) {
            return new com.amazon.imdb.tv.mobile.app.databinding.HomeScreenFragmentBindingSw600dpImpl(component, view);
          }
          if ("layout/home_screen_fragment_0".equals(tag)) {
            return new com.amazon.imdb.tv.mobile.app.databinding.HomeScreenFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for home_screen_fragment is invalid. Received: " + tag);
        }
        case  3: {
          // For example, the tag "layout-sw600dp/omega_screen_0" fails the first four checks and
          // builds OmegaScreenBindingSw600dpImpl.
          if ("layout-sw720dp-land/omega_screen_0".equals(tag)) {
            return new com.amazon.imdb.tv.mobile.app.databinding.OmegaScreenBindingSw720dpLandImpl(component, view);
          }
          if ("layout-sw600dp-land/omega_screen_0".equals(tag)) {
            return new com.amazon.imdb.tv.mobile.app.databinding.OmegaScreenBindingSw600dpLandImpl(component, view);
          }
          if ("layout-sw720dp/omega_screen_0".equals(tag)) {
            return new com.amazon.imdb.tv.mobile.app.databinding.OmegaScreenBindingSw720dpImpl(component, view);
          }
          if ("layout/omega_screen_0".equals(tag)) {
            return new com.amazon.imdb.tv.mobile.app.databinding.OmegaScreenBindingImpl(component, view);
          }
          if ("layout-sw600dp/omega_screen_0".equals(tag)) {
            return new com.amazon.imdb.tv.mobile.app.databinding.OmegaScreenBindingSw600dpImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for omega_screen is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for ids missing from the table. Each of cases 1 to 3 either returns a binding
    // or throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any table lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    // For a known layout the first view must still have a tag. No case here builds a binding, so
    // the result is null once that check passes.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A tag names the layout folder and the layout with the suffix "_0".
    switch (tag == null ? "" : tag.substring(tag.indexOf('/') + 1)) {
      // Only the text after the first '/' is compared. For example,
      // "layout-sw720dp-land/omega_screen_0" becomes "omega_screen_0". A tag without '/' gives
      // indexOf -1, so substring(0) keeps the whole tag, and a null tag becomes "", which falls to
      // default.
      case "account_switch_fragment_0": return com.amazon.imdb.tv.mobile.app.R.layout.account_switch_fragment;
      case "home_screen_fragment_0": return com.amazon.imdb.tv.mobile.app.R.layout.home_screen_fragment;
      case "omega_screen_0": return com.amazon.imdb.tv.mobile.app.R.layout.omega_screen;
      // Returns 0 for any tag whose layout part is not one of the three names.
      default: return 0;
    }
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only the _all binding id has a name; every other id gives null.
    return localId == BR._all ? "_all" : null;
  }
}
