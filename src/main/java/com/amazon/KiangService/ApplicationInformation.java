/*
 * Carries an application's identifiers and versions, OS and hardware details and a nested
 * DeviceUniqueID, usable as both service input and output. Equality and hashing both cover all six
 * fields.
 */
package com.amazon.KiangService;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Helper;

import java.util.Arrays;

public class ApplicationInformation implements ClientOutput, ClientInput {
    /**
     * Hash of the fully qualified class name, placed first in hashCode's array so equal field
     * values in another type usually hash differently.
     */
    public static final int classNameHashCode = Arrays.hashCode(new Object[]{"com.amazon.KiangService.ApplicationInformation"});
    
    public String osIdentifier;
    public String applicationVersion;
    public String applicationIdentifier;
    public String osVersion;
    public String hardwareIdentifier;
    public DeviceUniqueID deviceUniqueId;
    
    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof ApplicationInformation)) {
            return false;
        }
        final ApplicationInformation o = (ApplicationInformation) obj;
        return Helper.equals(null, null) && Helper.equals(this.osIdentifier, o.osIdentifier) && Helper.equals(this.applicationVersion, o.applicationVersion) && Helper.equals(this.applicationIdentifier, o.applicationIdentifier) && Helper.equals(this.osVersion, o.osVersion) && Helper.equals(this.hardwareIdentifier, o.hardwareIdentifier) && Helper.equals(null, null) && Helper.equals(this.deviceUniqueId, o.deviceUniqueId) && Helper.equals(null, null);
    }
    
    @Override
    public int hashCode() {
        // Array positions matter: reordering fields or the null slots changes every resulting hash
        // value.
        return Arrays.hashCode(new Object[]{classNameHashCode, null, this.osIdentifier, this.applicationVersion, this.applicationIdentifier, this.osVersion, this.hardwareIdentifier, null, this.deviceUniqueId, null});
    }
}
