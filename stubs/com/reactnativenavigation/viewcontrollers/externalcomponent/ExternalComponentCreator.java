// Stand-in for react-native-navigation's ExternalComponentCreator (its screens are JS and need the React Native runtime).
package com.reactnativenavigation.viewcontrollers.externalcomponent;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.ReactInstanceManager;

import org.json.JSONObject;

/**
 * Makes an {@link ExternalComponent} each time JS pushes it, with the props JS passed.
 */
public interface ExternalComponentCreator {
    ExternalComponent create(FragmentActivity activity, ReactInstanceManager reactInstanceManager, JSONObject props);
}
