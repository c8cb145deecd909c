// Stand-in for the React Native runtime's ReactNativeHost (the JS engine and bridge cannot run on the JVM).
package com.facebook.react;

import android.app.Application;

import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Holds the application's one {@link ReactInstanceManager}, built on first use from
 * {@link #getPackages()}.
 */
public abstract class ReactNativeHost {
    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = Preconditions.checkNotNull(application, "application");
    }

    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            // Unlike the runtime, whose builder uses getUseDeveloperSupport, this stub never reads
            // it.
            mReactInstanceManager = new ReactInstanceManager(mApplication, this);
        }
        return mReactInstanceManager;
    }

    public synchronized boolean hasInstance() {
        return mReactInstanceManager != null;
    }

    protected final Application getApplication() {
        return mApplication;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();
}
