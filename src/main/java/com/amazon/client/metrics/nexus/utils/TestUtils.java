package com.amazon.client.metrics.nexus.utils;

import android.app.job.JobInfo;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

public class TestUtils {
    private final Context context;

    public TestUtils(Context context) {
        this.context = context;
    }

    public long getJobInfoPeriodMillis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return JobInfo.getMinPeriodMillis();
        } else {
            // Fallback below API 24, where JobInfo.getMinPeriodMillis is unavailable: 15 minutes,
            // or 900,000 ms.
            return 15 * 60000L;
        }
    }

    /**
     * Best effort UnderTest detection.  Tests can insert a preference
     * containing the system under test.  Application users won't have
     * this preference.
     */
    public boolean isUnderTest() {
        // Any stored value counts; only an absent key means not under test.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "com.amazon.nexus.test.sourcegroup", null) != null;
    }

    /**
     * Null when not under test.
     */
    public String getTestSourceGroup() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "com.amazon.nexus.test.sourcegroup", null);
    }
}
