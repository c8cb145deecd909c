// Stand-in for the React Native runtime's ReactContextBaseJavaModule (the JS engine and bridge cannot run on the JVM).
package com.facebook.react.bridge;

import android.app.Activity;

import com.google.common.base.Preconditions;

/**
 * A native module bound to the React context it was created for.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        mReactApplicationContext = Preconditions.checkNotNull(reactContext, "reactContext");
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return mReactApplicationContext;
    }

    protected final Activity getCurrentActivity() {
        return mReactApplicationContext.getCurrentActivity();
    }
}
