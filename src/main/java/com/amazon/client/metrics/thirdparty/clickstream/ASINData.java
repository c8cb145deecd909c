/*
 * Immutable; UsageInfo adds mAsin as groupingAsin only when it is non-null, and always adds mGlId
 * as productGlId.
 */
package com.amazon.client.metrics.thirdparty.clickstream;

/** The product an event is about: its grouping id and product group id. */
public class ASINData {
    public final String mAsin;
    public final long mGlId;

    public ASINData(final String asin, final long glId) {
        mAsin = asin;
        mGlId = glId;
    }
}
