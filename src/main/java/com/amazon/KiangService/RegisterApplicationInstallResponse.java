/*
 * Holds a single install ID string, usable as both service input and output, compared and hashed
 * by that field alone.
 */
package com.amazon.KiangService;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Helper;

import java.util.Arrays;

public class RegisterApplicationInstallResponse implements ClientOutput, ClientInput {
    /**
     * Seeds hashCode with the class name so an identical ID in another type tends to hash apart.
     */
    public static final int classNameHashCode = Arrays.hashCode(new Object[]{"com.amazon.KiangService.RegisterApplicationInstallResponse"});
    
    public String applicationInstallId;
    
    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof RegisterApplicationInstallResponse)) {
            return false;
        }
        final RegisterApplicationInstallResponse o = (RegisterApplicationInstallResponse) obj;
        return Helper.equals(this.applicationInstallId, o.applicationInstallId);
    }
    
    @Override
    public int hashCode() {
        // Two responses whose IDs are both null hash the same.
        return Arrays.hashCode(new Object[]{classNameHashCode, this.applicationInstallId});
    }
}
