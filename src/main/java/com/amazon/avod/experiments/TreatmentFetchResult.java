/*
 * Carries one resolved weblab treatment, a flag that MobileWeblab sets to true for debug-override
 * and clamp results, and a label naming the source. The constructor rejects a null treatment or
 * source.
 */
package com.amazon.avod.experiments;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

public class TreatmentFetchResult {
    public final WeblabTreatment treatment;
    public final boolean isConfigOverridden;
    public final String source;

    public TreatmentFetchResult(
        final WeblabTreatment treatment,
        final boolean isConfigOverridden,
        final String source)
    {
        this.treatment = Preconditions.checkNotNull(treatment, "treatment");
        this.isConfigOverridden = isConfigOverridden;
        this.source = Preconditions.checkNotNull(source, "source");
    }

    @Override
    public String toString() {
        // An empty class name makes the text read as a bare {treatment=..., isOverride=true,
        // source=Clamp}.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper("");
        helper.add("treatment", treatment);
        helper.add("isOverride", isConfigOverridden);
        helper.add("source", source);
        return helper.toString();
    }
}
