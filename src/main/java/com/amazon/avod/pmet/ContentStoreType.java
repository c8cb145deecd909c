/*
 * Content store kinds as metric parameters, each reported by its exact constant name, such as
 * FILESTORE_FALLBACK.
 */
package com.amazon.avod.pmet;

import com.amazon.avod.metrics.pmet.MetricParameter;

public enum ContentStoreType implements MetricParameter {
    MEMSTORE,
    FILESTORE_FALLBACK,
    FILESTORE;

    @Override // com.amazon.avod.metrics.pmet.MetricParameter
    public String toReportableString() {
        return name();
    }
}
