/*
 * Holds start-up timing state as static fields: two atomic flags plus three timer metrics that
 * other code assigns and reads. The private constructor leaves INSTANCE as the only instance.
 */
package com.amazon.imdb.tv.mobile.app.rn.startup;

import com.amazon.artnative.metrics.TimerMetric;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Collects the metrics to track time taken for app start up
 */

public final class StartUpMetrics {

    public static final StartUpMetrics INSTANCE = new StartUpMetrics();
    public static final AtomicBoolean loginPageLaunched = new AtomicBoolean(false);
    public static final AtomicBoolean isColdStart = new AtomicBoolean(false);
    /**
     * These timers are static and non-final, so each stays null until some code assigns it.
     */
    public static TimerMetric appStartTimeUserNotLoggedInColdStart;
    public static TimerMetric appStartTimeUserLoggedInColdStart;
    public static TimerMetric reactNativeInitialization;

    private StartUpMetrics() { }
}
