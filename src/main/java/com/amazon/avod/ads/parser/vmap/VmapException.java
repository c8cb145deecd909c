/*
 * Reports VMAP parse failures as an XmlPullParserException whose message is the given VmapError's
 * toString text.
 */
package com.amazon.avod.ads.parser.vmap;

import com.amazon.avod.ads.parser.parsers.VmapError;

import org.xmlpull.v1.XmlPullParserException;

/** Vmap Parser related exceptions */
public class VmapException extends XmlPullParserException {

    public VmapException(final VmapError type) {
        super(type.toString());
    }
}
