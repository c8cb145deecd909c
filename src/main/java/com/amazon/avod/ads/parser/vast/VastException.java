package com.amazon.avod.ads.parser.vast;

import com.amazon.avod.ads.parser.parsers.VastError;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParserException;

/**
 * XmlPullParser implementation to add handle some errors we find during parsing.
 */
public class VastException extends XmlPullParserException {
    public VastException(@Nonnull final VastError error) {
        // A null error throws NullPointerException here, before the super constructor finishes.
        super(error.toString());
    }
}
