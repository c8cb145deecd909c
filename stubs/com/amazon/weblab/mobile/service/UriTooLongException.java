// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.model.MobileWeblabException;

/** The request URL or body is too long for the service. */
public class UriTooLongException extends MobileWeblabException {
    public final int mLength;

    public UriTooLongException(String message, int length) {
        super(message + " (" + length + ")");
        mLength = length;
    }
}
