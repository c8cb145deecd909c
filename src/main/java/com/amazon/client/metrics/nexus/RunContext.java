/*
 * Read-only accessors for ten run values, plus updateContext, which rereads them, and addListener,
 * which registers RunContextListener callbacks for those updates.
 */
package com.amazon.client.metrics.nexus;

/**
 * Values of the run (device, customer, app, session) that go with recorded events. An app can name
 * its own implementation in its manifest metadata; {@link DefaultRunContext} is used otherwise.
 */
public interface RunContext {
    String getDeviceId();

    String getCustomerId();

    String getAppVersion();

    String getOsVersion();

    String getMarketplaceId();

    String getDeviceType();

    String getAppName();

    String getSessionId();

    String getDeviceModel();

    String getOsName();

    /** Reads the values again and tells the listeners. */
    void updateContext();

    void addListener(RunContextListener listener);
}
