package com.amazon.KiangService;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Helper;

import java.util.Arrays;

/**
 * DeviceUniqueID contains a type of ID and the corresponding value of the device unique ID.
 */
public class DeviceUniqueID implements ClientOutput, ClientInput {
    public static final int classNameHashCode = Arrays.hashCode(new Object[]{"com.amazon.KiangService.DeviceUniqueID"});

    /**
     * device unique id value
     */
    public String value;

    /**
     * device unique id type
     */
    public String type;

    /**
     * Equality compares value and type only, matching the fields hashed below.
     */
    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof DeviceUniqueID)) {
            return false;
        }
        final DeviceUniqueID o = (DeviceUniqueID) obj;
        return Helper.equals(this.value, o.value) && Helper.equals(this.type, o.type);
    }

    @Override
    public int hashCode() {
        // Includes the class-name hash, so an equal value and type in another model class hashes
        // differently.
        return Arrays.hashCode(new Object[]{classNameHashCode, this.value, this.type});
    }
}
