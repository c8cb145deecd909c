/*
 * Read-only attempt counter that the retry, backoff and timeout policies all take.
 */
package com.amazon.bolthttp.policy;

/**
 * The state a policy decides on: how many attempts were made so far.
 */
public interface AttemptContext {
    int getAttemptCount();
}
