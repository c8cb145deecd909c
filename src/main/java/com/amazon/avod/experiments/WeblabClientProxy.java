/*
 * Abstracts weblab access: fetching a treatment result and triggering a weblab by name.
 */
package com.amazon.avod.experiments;

public interface WeblabClientProxy {
    TreatmentFetchResult fetchResult(final String weblabName, final WeblabTreatment treatmentToProcess);
    void trigger(final String weblabName, final boolean isSplitedRequest, final WeblabTreatment eventPayload);
}
