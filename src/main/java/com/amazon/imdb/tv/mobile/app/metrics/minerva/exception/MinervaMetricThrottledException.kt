/*
 * Message-only exception sent to Bugsnag for THROTTLED record failures.
 */
package com.amazon.imdb.tv.mobile.app.metrics.minerva.exception

internal class MinervaMetricThrottledException(message: String) : Exception(message)
