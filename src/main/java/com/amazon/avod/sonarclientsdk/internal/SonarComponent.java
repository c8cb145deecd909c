/*
 * Gives SDK parts a shared lifecycle: accept new configuration, run a processing step against the
 * internal context, and remove the instance.
 */
package com.amazon.avod.sonarclientsdk.internal;

import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface;

import java.lang.reflect.InvocationTargetException;

public interface SonarComponent {

    void updatePreferences(SonarConfigInterface configInterface);
    /**
     * Because process declares four reflection exceptions, every caller of any component,
     * including the event aggregator, must handle or rethrow them.
     */
    void process(SonarInternalContext internalContext) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException;
    void removeInstance();
}
