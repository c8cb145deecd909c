// Stand-in for the sign-in service API (MAP), which the tree lacks and which needs the on-device
// identity component and the sign-in service. Plain: keeps the accounts it registers, on this device.
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

/** Receives the result bundle of a sign-in API call. */
public interface Callback {
    void onSuccess(Bundle result);

    void onError(Bundle errorBundle);
}
