// Stand-in for the React Native runtime's ViewManager (native views need the JS engine and bridge).
package com.facebook.react.uimanager;

import android.view.View;

/**
 * Makes the native views of one JS component.
 */
public abstract class ViewManager<T extends View, C extends ReactShadowNode> {
}
