/*
 * Tracks the activity that was resumed most recently. Its single instance's callback object must
 * be registered with the application. The reference is replaced on each resume and cleared when
 * that same activity is destroyed. Only a weak reference is held, so the tracker never keeps an
 * activity alive.
 */
package com.amazon.avod.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Keeps a weak reference to the activity last resumed, once {@link #mLifecycleListener} is
 * registered with the application.
 */
public class CurrentActivityTracker {
    public static final CurrentActivityTracker mInstance = new CurrentActivityTracker();

    /**
     * Never null; holds null until an activity resumes, and again once the activity is destroyed.
     */
    public volatile WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);

    public final Application.ActivityLifecycleCallbacks mLifecycleListener = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(final Activity activity) {
            // Each resume overwrites the reference: if A resumes and then B resumes, B is current
            // even though A is still alive.
            mCurrentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityDestroyed(final Activity activity) {
            // This is an identity check, so destroying A after B has resumed leaves B in place.
            if (mCurrentActivity.get() == activity) {
                mCurrentActivity = new WeakReference<>(null);
            }
        }

        @Override
        public void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(final Activity activity) {}

        // Pause and stop leave the reference alone, so a backgrounded activity stays current until
        // it is destroyed or another one resumes.
        @Override
        public void onActivityPaused(final Activity activity) {}

        @Override
        public void onActivityStopped(final Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(final Activity activity, final Bundle outState) {}
    };
}
