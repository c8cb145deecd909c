/*
 * Models VAST ad parameters, such as those a companion ad accepts.
 */
package com.amazon.avod.ads.parser.vast;

import javax.annotation.Nonnull;

/**
 * VAST Ad Parameters .
 */
public class VastAdParameters {
    public VastAdParameters(final boolean isXmlEncoded, @Nonnull final String value) {
    }
}
