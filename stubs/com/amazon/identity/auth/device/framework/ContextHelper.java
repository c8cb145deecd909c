// Stand-in for a part of the sign-in library (MAP) that the tree lacks.
package com.amazon.identity.auth.device.framework;

import android.content.Context;
import android.content.ContextWrapper;

/** The application context the sign-in library works with. */
public class ContextHelper extends ContextWrapper {
    private ContextHelper(Context base) {
        super(base);
    }

    public static ContextHelper wrap(Context context) {
        return context instanceof ContextHelper ? (ContextHelper) context : new ContextHelper(context);
    }
}
