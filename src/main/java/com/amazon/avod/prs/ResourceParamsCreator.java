/*
 * Builds request parameters on demand and may fail with ContentException.
 */
package com.amazon.avod.prs;

import com.amazon.avod.content.ContentException;

/**
 * Makes the {@link ResourceParams} of a request when it is about to be sent.
 */
public interface ResourceParamsCreator {
    ResourceParams create() throws ContentException;
}
