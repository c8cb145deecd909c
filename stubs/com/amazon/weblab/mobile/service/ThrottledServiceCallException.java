// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.model.MobileWeblabException;

/** The service throttled the call. */
public class ThrottledServiceCallException extends MobileWeblabException {
    public ThrottledServiceCallException(String message) {
        super(message);
    }
}
