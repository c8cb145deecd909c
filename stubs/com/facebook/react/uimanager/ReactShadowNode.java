// Stand-in for the React Native runtime's ReactShadowNode (native views need the JS engine and bridge).
package com.facebook.react.uimanager;

/**
 * The layout node of a native view.
 */
public interface ReactShadowNode<T extends ReactShadowNode> {
}
