// Stand-in for react-native-navigation's NavigationApplication (its screens are JS and need the React Native runtime).
package com.reactnativenavigation;

import android.app.Application;

import com.facebook.react.ReactNativeHost;
import com.google.common.base.Preconditions;
import com.reactnativenavigation.viewcontrollers.externalcomponent.ExternalComponentCreator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The application of a navigation app: gives the React Native host and keeps the native screens
 * (external components) that JS may push by name.
 */
public abstract class NavigationApplication extends Application {
    private final Map<String, ExternalComponentCreator> mExternalComponents = new HashMap<>();

    public abstract ReactNativeHost getReactNativeHost();

    public final void registerExternalComponent(String name, ExternalComponentCreator creator) {
        // On a duplicate name the library throws a plain RuntimeException rather than
        // IllegalArgumentException, and it does not reject a null creator.
        Preconditions.checkArgument(!mExternalComponents.containsKey(name), "A component has already been registered with this name: %s", name);
        mExternalComponents.put(name, Preconditions.checkNotNull(creator, "creator"));
    }

    public final Map<String, ExternalComponentCreator> getExternalComponents() {
        return Collections.unmodifiableMap(mExternalComponents);
    }
}
