// Stand-in for the Fire OS system metrics client (com.amazon.minerva.client.api), which needs the
// platform metrics service: plain, keeps what it is given in memory.
package com.amazon.minerva.client.api;

/** How values of one name are combined. */
public enum AggregationType {
    SIMPLE_AVG, SIMPLE_SUM
}
