/*
 * Value object carrying application and push information for registering an install. It serves as
 * both client input and client output, compares equal over its two fields, and hashes those fields
 * together with a per-class constant.
 */
package com.amazon.mobilepushfrontendappstateexternal;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Helper;
import com.amazon.KiangService.ApplicationInformation;
import com.amazon.KiangService.PushInformation;

import java.util.Arrays;

public class RegisterApplicationInstallRequest implements ClientOutput, ClientInput {
    
    public ApplicationInformation applicationInformation;

    public PushInformation pushInformation;

    public boolean equals(Object rhs) {
        if (!(rhs instanceof RegisterApplicationInstallRequest)) {
            return false;
        }
        RegisterApplicationInstallRequest impl = (RegisterApplicationInstallRequest) rhs;

            // Both fields are compared through Helper.equals. The instanceof check above makes a
            // null argument, or any other type, return false.
            return Helper.equals(applicationInformation, impl.applicationInformation) &&
            Helper.equals(pushInformation, impl.pushInformation);
    }
    
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
            classNameHashCode,
            applicationInformation,
            pushInformation
        });
    }
    
    /**
     * Arrays.hashCode of a one-element array is 31 plus the string's hashCode, so this constant
     * differs by class name and separates the hashes of types whose field values are identical.
     */
    public static final int classNameHashCode = Arrays.hashCode(new Object[] {"com.amazon.mobilepushfrontendappstateexternal.RegisterApplicationInstallRequest"});

}
