/*
 * Each operation comes in a blocking form, which returns the result or throws NativeException or
 * CoralException, and an Async form that returns at once and reports through the given
 * ResultHandler. Update returns nothing, so its blocking form signals success only by returning
 * without throwing. The register response type comes from the KiangService package, unlike its
 * request.
 */
package com.amazon.mobilepushfrontend.appstate.external.api;

import com.amazon.CoralAndroidClient.ClientBase.ResultHandler;
import com.amazon.CoralAndroidClient.Exception.CoralException;
import com.amazon.CoralAndroidClient.Exception.NativeException;
import com.amazon.KiangService.RegisterApplicationInstallResponse;
import com.amazon.mobilepushfrontendappstateexternal.RegisterApplicationInstallRequest;
import com.amazon.mobilepushfrontendappstateexternal.UpdateApplicationInstallRequest;

/**
 * Client contract for the app install registry of the push front end: register an install (which
 * returns its install id) and update it, each blocking or reporting through a ResultHandler.
 */
public interface MobilePushFrontendExternalAppStateService {
    RegisterApplicationInstallResponse registerApplicationInstall(RegisterApplicationInstallRequest request) throws NativeException, CoralException;

    void registerApplicationInstallAsync(RegisterApplicationInstallRequest request, ResultHandler handler);

    void updateApplicationInstall(UpdateApplicationInstallRequest request) throws NativeException, CoralException;

    void updateApplicationInstallAsync(UpdateApplicationInstallRequest request, ResultHandler handler);
}
