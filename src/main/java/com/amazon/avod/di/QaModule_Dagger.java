/*
 * Supplies QA hooks: a PassThroughHttpInterceptorWrapper for HTTP interception and, for the
 * page-load, playback-input-ready and screen-change hooks, a LoggingEventObserver built with an
 * empty string. Each call returns a new object, so no two calls give the same instance.
 */
package com.amazon.avod.di;

import com.amazon.avod.qahooks.QaEventObservers;
import com.amazon.avod.util.HttpInterceptorWrapper;
import com.amazon.avod.util.PassThroughHttpInterceptorWrapper;

public class QaModule_Dagger {
    public HttpInterceptorWrapper provideHttpInterceptorWrapper() {
        return new PassThroughHttpInterceptorWrapper();
    }

    public QaEventObservers.PageLoadEventObserver provideQaPageLoadEventObserver() {
        return new QaEventObservers.LoggingEventObserver("");
    }

    public QaEventObservers.PlaybackUserInputReadyEventSignaler provideQaPlaybackUserInputReadyEventSignaler() {
        return new QaEventObservers.LoggingEventObserver("");
    }

    public QaEventObservers.ScreenChangeEventObserver provideQaScreenChangeEventObserver() {
        return new QaEventObservers.LoggingEventObserver("");
    }
}
