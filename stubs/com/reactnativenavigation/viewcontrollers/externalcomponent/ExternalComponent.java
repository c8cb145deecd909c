// Stand-in for react-native-navigation's ExternalComponent (its screens are JS and need the React Native runtime).
package com.reactnativenavigation.viewcontrollers.externalcomponent;

import android.view.View;

/**
 * A native screen that JS pushes by the name it was registered under.
 */
public interface ExternalComponent {
    View asView();
}
