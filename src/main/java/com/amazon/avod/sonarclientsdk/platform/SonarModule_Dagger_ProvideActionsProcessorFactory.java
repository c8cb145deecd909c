/*
 * Builds ActionsProcessor objects on demand by resolving an HttpMonitor and a PingMonitor from
 * their Providers and passing both to the module's provideActionsProcessor. Each get resolves both
 * monitors again, and a null result from the module is rejected rather than returned.
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.sonarclientsdk.monitor.active.ActionsProcessor;
import com.amazon.avod.sonarclientsdk.monitor.active.http.HttpMonitor;
import com.amazon.avod.sonarclientsdk.monitor.active.ping.PingMonitor;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class SonarModule_Dagger_ProvideActionsProcessorFactory implements Factory<ActionsProcessor> {
    private final Provider<HttpMonitor> httpMonitorProvider;
    private final SonarModule_Dagger module;
    private final Provider<PingMonitor> pingMonitorProvider;

    /**
     * Stores the module and both Providers without calling them; nothing is resolved until get.
     */
    public SonarModule_Dagger_ProvideActionsProcessorFactory(SonarModule_Dagger module, Provider<HttpMonitor> httpMonitorProvider, Provider<PingMonitor> pingMonitorProvider) {
        this.module = module;
        this.httpMonitorProvider = httpMonitorProvider;
        this.pingMonitorProvider = pingMonitorProvider;
    }

    public static Factory<ActionsProcessor> create(SonarModule_Dagger module, Provider<HttpMonitor> httpMonitorProvider, Provider<PingMonitor> pingMonitorProvider) {
        return new SonarModule_Dagger_ProvideActionsProcessorFactory(module, httpMonitorProvider, pingMonitorProvider);
    }

    @Override // javax.inject.Provider
    public ActionsProcessor get() {
        // Both monitors are fetched before the module runs, HTTP first; a null from
        // provideActionsProcessor throws NullPointerException carrying the quoted message instead
        // of reaching the caller.
        return Objects.requireNonNull(this.module.provideActionsProcessor(this.httpMonitorProvider.get(), this.pingMonitorProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
