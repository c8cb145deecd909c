/*
 * Builds SmoothStreamingVideoPresentationEventReporter instances on request, reading the reporter
 * factory, the media system context and the media event queue from their providers only when get()
 * runs rather than when this factory is made.
 */
package com.amazon.avod.qos;

import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SmoothStreamingVideoPresentationEventReporter_Factory implements Factory {
  /**
   * Keeps the providers rather than their values so that each get() asks them afresh.
   */
  public final Provider<QosEventReporterFactory> reporterFactoryProvider;
  public final Provider<MediaSystemSharedContext> contextProvider;
  public final Provider<MediaEventQueue> mediaEventQueueProvider;

  public SmoothStreamingVideoPresentationEventReporter_Factory(
      Provider<QosEventReporterFactory> reporterFactoryProvider,
      Provider<MediaSystemSharedContext> contextProvider,
      Provider<MediaEventQueue> mediaEventQueueProvider) {
    this.reporterFactoryProvider = reporterFactoryProvider;
    this.contextProvider = contextProvider;
    this.mediaEventQueueProvider = mediaEventQueueProvider;
  }

  @Override
  public Object get() {
    // Each call constructs a new reporter, querying the providers left to right: reporter factory,
    // context, then event queue.
    return new SmoothStreamingVideoPresentationEventReporter(
      reporterFactoryProvider.get(),
      contextProvider.get(),
      mediaEventQueueProvider.get());
  }
}
