/*
 * Two-value event classification kept only for existing references; it is deprecated.
 */
package com.amazon.client.metrics.nexus;

/** Kind of data an event holds. No longer used by the recorder. */
@Deprecated
public enum MetadataType {
    CUSTOMER_LINKABLE,
    ANONYMOUS
}
