// Stand-in for the React Native runtime's ReactApplicationContext (the JS engine and bridge cannot run on the JVM).
package com.facebook.react.bridge;

import android.content.Context;

/**
 * A React context over the application context.
 */
public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
