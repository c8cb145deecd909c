/*
 * A monitor exposes the aggregator that its events feed into, and it can be disabled and enabled
 * like other interruptible components. The nested companion interface gives each monitor class a
 * place to list the event classes it handles.
 */
package com.amazon.avod.sonarclientsdk.monitor;

import com.amazon.avod.sonarclientsdk.aggregator.SonarEventAggregator;
import com.amazon.avod.sonarclientsdk.event.SonarEvent;
import com.amazon.avod.sonarclientsdk.internal.SonarInterruptibleComponent;

import java.util.Collection;

/**
 * Listens on the event bus for the events it processes and adds them to its aggregator.
 */
public interface SonarEventMonitor extends SonarInterruptibleComponent {
    SonarEventAggregator getAggregator();

    /**
     * What each monitor class's companion says about the events it processes.
     */
    interface SonarEventMonitorCompanionObject {
        Collection<Class<? extends SonarEvent>> getProcessedEventClasses();
    }
}
