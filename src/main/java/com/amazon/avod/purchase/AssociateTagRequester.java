package com.amazon.avod.purchase;

import com.amazon.avod.metrics.pmet.MetricParameter;

/**
 * An optional parameter used by implementors of {@link AssociateTagProvider} for analytics purposes.
 */
public interface AssociateTagRequester extends MetricParameter {
}
