package com.amazon.weblab.mobile.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.amazon.weblab.mobile.metrics.ApplicationContextHolder;

/**
 * A util class to detect whether the system is under automation tests.
 */
public class TestUtils
{
    // We cache the value on the first query. Note that it may
    // impact how mock automation tests behave if Shared Preferences
    // are not set before the first query.
    public static volatile Boolean isUnderTestCached;

    /**
     * @return Whether the tests are run under test automation.
     */
    public static boolean isUnderTest()
    {
        // Once a value is stored, the preference is never read again, even if it changes later.
        if (isUnderTestCached == null)
        {
            Context context;

            // The early false return leaves the cache null, so a later call made with a ready
            // context still reads the preference.
            try
            {
                context = ApplicationContextHolder.getApplicationContext();
            }
            catch (IllegalStateException e)
            {
                // Application is not initialized
                return false;
            }

            isUnderTestCached = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.amazon.mobile.weblab.test.isTest", false);
        }

        return isUnderTestCached;
    }
}
