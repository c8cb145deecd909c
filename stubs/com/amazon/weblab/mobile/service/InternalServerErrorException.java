// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.model.MobileWeblabException;

/** The service failed with a server error. */
public class InternalServerErrorException extends MobileWeblabException {
    public InternalServerErrorException(String message) {
        super(message);
    }
}
