/*
 * Message-only exception sent to Bugsnag for INVALID_METRIC_EVENT failures.
 */
package com.amazon.imdb.tv.mobile.app.metrics.minerva.exception

internal class MinervaInvalidMetricEventException(message: String) : Exception(message)
