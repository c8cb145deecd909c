package com.amazon.client.metrics.nexus;

import android.content.Context;

/**
 * A singleton class holding the event component to ensure a single instance of it exists.
 */
public class ComponentSingleton {

    /**
     * Public and non-final, so assigning it directly bypasses the lazy creation below.
     */
    public static EventComponent sInstance;

    /**
     * Get a singleton instance of the {@link EventComponent}.
     */
    // The method is synchronized so that only one component gets created.
    //
    // The ApplicationContext is given to the Module so the singleton never holds
    // onto an Activity.
    public static synchronized EventComponent getInstance(Context context) {
        // Only the first caller's context is used; later contexts are ignored.
        if (sInstance == null) {
            sInstance = DaggerEventComponent.builder()
                    .eventModule(new EventModule(context.getApplicationContext()))
                    .build();
        }

        return sInstance;
    }
}
