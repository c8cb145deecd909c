/*
 * Describes an event generator that returns one event per poll call. It exposes a timeout in
 * milliseconds and an enabled flag, and can be disabled and enabled like other interruptible
 * components. The nested companion interface lists the event classes that a generator class
 * produces.
 */
package com.amazon.avod.sonarclientsdk.eventgenerator;

import com.amazon.avod.sonarclientsdk.event.SonarEvent;
import com.amazon.avod.sonarclientsdk.internal.SonarInterruptibleComponent;

import java.util.Collection;

/**
 * Makes a device event each time it is polled, at its own cadence.
 */
public interface SonarEventGenerator extends SonarInterruptibleComponent {
    long getTimeoutInMilliseconds();

    boolean isEnabled();

    SonarEvent poll();

    /**
     * What each generator class's companion says about the events it makes.
     */
    interface SonarEventGeneratorCompanionObject {
        Collection<Class<? extends SonarEvent>> getProcessedEventClasses();
    }
}
