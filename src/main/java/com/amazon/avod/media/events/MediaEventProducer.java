package com.amazon.avod.media.events;

/**
 * A class that creates a MediaEvent and reports it to a MediaEventExporter. See the MediaEventExporter documentation
 * for how to configure a MediaEventExporter.
 */
public interface MediaEventProducer extends MediaEventReporter {
    /** Warning: this call blocks for the duration of event serialization. */
    void produce();
}
