/*
 * The adapter sends each constant's name, such as CT, as a point's JSON type.
 */
package com.amazon.client.metrics.thirdparty;

/** Kind of a data point: counter, timer, discrete value, clickstream field, or date. */
public enum DataPointType {
    CT,
    TI,
    DV,
    CK,
    DT
}
