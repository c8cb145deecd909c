package com.amazon.video.sdk;

/**
 * Code that tells why an asynchronous SDK call failed.
 */
public interface FailureErrorCode {
    /**
     * @return the code as a string.
     */
    String errorCode();
}
