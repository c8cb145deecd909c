/*
 * Provider methods that return the object they receive unchanged. They expose
 * QosEventModelMediaComponent as a MediaComponent and QosEventReporterFactory as an
 * EventReporterFactory, so callers see only the interface type.
 */
package com.amazon.avod.qos;

import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.qos.internal.event.QosEventModelMediaComponent;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;

public class QoSModule_Dagger {
  public MediaComponent provideEventModelMediaComponent(QosEventModelMediaComponent obj) {
    return obj;
  }

  public EventReporterFactory provideEventReporterFactory(QosEventReporterFactory obj) {
    return obj;
  }
}
