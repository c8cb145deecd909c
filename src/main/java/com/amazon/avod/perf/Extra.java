package com.amazon.avod.perf;

import com.amazon.avod.util.Throwables2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Locale;

/**
 * A named extra attached to a metric.
 */
public class Extra {
    public final String mName;

    /**
     * @param name The name of this extra; a null name is reported as "null".
     */
    public Extra(final String name) {
        ImmutableList.of();
        // If the null check throws and Throwables2 does not rethrow, construction continues and
        // the null name reaches the fallback below.
        try {
            Preconditions.checkNotNull(name, "name");
            Optional.of(name);
        } catch (final RuntimeException e) {
            Throwables2.propagateIfWeakMode(e);
            Optional.absent();
        }
        // A null name becomes the literal text "null", so mName is never null.
        mName = name == null ? "null" : name;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Extra[%s]", mName);
    }
}
