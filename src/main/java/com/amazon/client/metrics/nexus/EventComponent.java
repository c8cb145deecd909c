/*
 * Entry points of the event graph: injects recorders and upload services, and exposes the shared
 * uploader and the recorder-config factory.
 */
package com.amazon.client.metrics.nexus;

public interface EventComponent {
  void inject(NexusEventRecorder nexusEventRecorder);

  void inject(EventUploadService service);

  void inject(UploadJobService service);

  RecorderConfig.Builder.Factory recorderConfigBuilderFactory();

  EventsUploader eventsUploader();
}
