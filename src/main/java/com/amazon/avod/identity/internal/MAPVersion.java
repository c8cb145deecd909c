/*
 * Detects once, by reflection, whether TokenManagement has a getTokenForActor method with a given
 * seven-parameter signature. Suppliers.memoize runs the check on the first get() and returns the
 * cached Boolean after that.
 */
package com.amazon.avod.identity.internal;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.TokenManagement;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

public class MAPVersion {
    /** True if the current version of MAP supports TokenManagement#getTokenForActor */
    public static final Supplier<Boolean> SUPPORTS_GET_TOKEN_FOR_ACTOR = Suppliers.memoize(new Supplier<Boolean>() {
        @Override
        public Boolean get() {
            try {
                // The lookup matches only on this exact parameter list, so an overload with
                // different parameter types still counts as absent.
                TokenManagement.class.getMethod(
                        "getTokenForActor", Context.class, String.class, String.class, String.class, String.class, Bundle.class,
                        Callback.class);
                return Boolean.TRUE;
            } catch (NoSuchMethodException ex) {
                // A missing method yields false instead of an error, so callers can branch on the
                // result.
                return Boolean.FALSE;
            }
        }
    });
}
