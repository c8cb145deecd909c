/*
 * Message-only exception sent to Bugsnag for SAMPLED record failures.
 */
package com.amazon.imdb.tv.mobile.app.metrics.minerva.exception

internal class MinervaMetricSampledException(message: String) : Exception(message)
