// Stand-in for the React Native runtime's ReactInstanceManager (the JS engine and bridge cannot run on the JVM).
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds the React context: creates the native modules of every package of the host, as the
 * runtime does before it loads the JS bundle, then tells the listeners on the main thread. No JS
 * runs; calls from JS are made by the host actions of the start command.
 */
public class ReactInstanceManager {
    /**
     * Told each time a React context has been built.
     */
    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final Context mApplicationContext;
    private final ReactNativeHost mHost;
    private final List<ReactInstanceEventListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile ReactContext mCurrentReactContext;
    private boolean mHasStartedCreatingInitialContext;
    private Activity mCurrentActivity;

    ReactInstanceManager(Context applicationContext, ReactNativeHost host) {
        mApplicationContext = applicationContext;
        mHost = host;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.remove(listener);
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public boolean hasStartedCreatingInitialContext() {
        return mHasStartedCreatingInitialContext;
    }

    /**
     * Posts the building of the context to the main thread, so it happens after the activity that
     * asked for it has finished its own start, as with the runtime's background thread.
     */
    public void createReactContextInBackground() {
        // The runtime asserts that this is the first call, but this stub has no such check, so
        // each call builds and publishes a new context.
        mHasStartedCreatingInitialContext = true;
        new Handler(Looper.getMainLooper()).post(this::createReactContext);
    }

    private void createReactContext() {
        ReactApplicationContext context = new ReactApplicationContext(mApplicationContext);
        if (mCurrentActivity != null) {
            context.onHostResume(mCurrentActivity);
        }
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : mHost.getPackages()) {
            modules.addAll(reactPackage.createNativeModules(context));
        }
        context.initializeWithInstance(modules);
        mCurrentReactContext = context;
        for (ReactInstanceEventListener listener : mListeners) {
            listener.onReactContextInitialized(context);
        }
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostResume(activity);
        }
    }

    public void onHostDestroy(Activity activity) {
        if (mCurrentActivity == activity) {
            // The runtime moves its context to the destroyed lifecycle state here, but this stub
            // only clears the activity, both here and in the current context.
            onHostResume(null);
        }
    }
}
