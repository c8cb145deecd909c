/*
 * Holds a push provider name with the key and secret used against it, usable as both service input
 * and output. Equality and hashing cover all three fields.
 */
package com.amazon.KiangService;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Helper;

import java.util.Arrays;

/**
 * PushInformation contains push-related information.
 */
public class PushInformation implements ClientOutput, ClientInput {
    /**
     * Class-name hash seeded into hashCode so the same field values in another type usually hash
     * differently.
     */
    public static final int classNameHashCode = Arrays.hashCode(new Object[]{"com.amazon.KiangService.PushInformation"});
    
    /**
     * Key used with the push provider.
     */
    public String providerKey;
    
    /**
     * Secret used with the push provider.
     */
    public String secret;
    
    /**
     * Push provider.
     */
    public String provider;
    
    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof PushInformation)) {
            return false;
        }
        final PushInformation o = (PushInformation) obj;
        return Helper.equals(this.providerKey, o.providerKey) && Helper.equals(this.secret,
                o.secret) && Helper.equals(this.provider, o.provider);
    }
    
    @Override
    public int hashCode() {
        // Fields hashed here must stay aligned with those compared in equals, or hash-based
        // collections stop finding equal instances.
        return Arrays.hashCode(new Object[]{classNameHashCode, this.providerKey, this.secret, this.provider});
    }
}
