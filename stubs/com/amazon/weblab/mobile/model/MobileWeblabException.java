// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.model;

/** Failure of the A/B-testing client. */
public class MobileWeblabException extends Exception {
    public MobileWeblabException(String message) {
        super(message);
    }

    public MobileWeblabException(String message, Throwable cause) {
        super(message, cause);
    }

    public MobileWeblabException(Throwable cause) {
        super(cause);
    }
}
