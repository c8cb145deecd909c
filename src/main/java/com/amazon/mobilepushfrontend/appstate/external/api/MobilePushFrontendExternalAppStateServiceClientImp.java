/*
 * Client for the external app-state service that registers and updates application installs. Each
 * operation sends its request through ClientBase.invoke or invokeAsync with a newly built
 * marshaller. Registration also passes an unmarshaller that turns the reply into a
 * RegisterApplicationInstallResponse, while update passes null, matching its void return. The
 * blocking calls declare NativeException and CoralException, and the async variants give the
 * outcome to the supplied ResultHandler.
 */
package com.amazon.mobilepushfrontend.appstate.external.api;

import com.amazon.CoralAndroidClient.ClientBase.ClientBase;
import com.amazon.CoralAndroidClient.ClientBase.ResultHandler;
import com.amazon.CoralAndroidClient.Exception.CoralException;
import com.amazon.CoralAndroidClient.Exception.NativeException;
import com.amazon.KiangService.RegisterApplicationInstallResponse;
import com.amazon.mobilepushfrontend.appstate.external.transform.RegisterApplicationInstallRequestMarshaller;
import com.amazon.mobilepushfrontend.appstate.external.transform.RegisterApplicationInstallUnmarshaller;
import com.amazon.mobilepushfrontend.appstate.external.transform.UpdateApplicationInstallRequestMarshaller;
import com.amazon.mobilepushfrontendappstateexternal.RegisterApplicationInstallRequest;
import com.amazon.mobilepushfrontendappstateexternal.UpdateApplicationInstallRequest;

public class MobilePushFrontendExternalAppStateServiceClientImp extends ClientBase implements MobilePushFrontendExternalAppStateService {
   public RegisterApplicationInstallResponse registerApplicationInstall(RegisterApplicationInstallRequest request) throws NativeException, CoralException {
      // The handler argument is null for the blocking call. The result of invoke is cast, so the
      // unmarshaller must yield a RegisterApplicationInstallResponse or the cast throws
      // ClassCastException.
      return (RegisterApplicationInstallResponse)this.invoke(request, new RegisterApplicationInstallRequestMarshaller(), new RegisterApplicationInstallUnmarshaller(), null);
   }

   public void registerApplicationInstallAsync(RegisterApplicationInstallRequest request, ResultHandler handler) {
      this.invokeAsync(request, new RegisterApplicationInstallRequestMarshaller(), new RegisterApplicationInstallUnmarshaller(), handler);
   }

   public void updateApplicationInstall(UpdateApplicationInstallRequest request) throws NativeException, CoralException {
      // Passes null for both the unmarshaller and the handler, since this blocking call returns no
      // value.
      this.invoke(request, new UpdateApplicationInstallRequestMarshaller(), null, null);
   }

   public void updateApplicationInstallAsync(UpdateApplicationInstallRequest request, ResultHandler handler) {
      // This method returns no value, so the handler is the caller's only channel for learning of
      // completion or failure.
      this.invokeAsync(request, new UpdateApplicationInstallRequestMarshaller(), null, handler);
   }
}
