/*
 * Error codes that the VMAP parser raises inside a VmapException.
 */
package com.amazon.avod.ads.parser.parsers;

/**
 * VMAP Error Messages
 */
public enum VmapError {

    ADSOURCE_MULTIPLE_CHILD_TAGS("AdSource: There should be be exactly 1 child tag for <AdSource>");

    private VmapError(String errorMessage) { }
}
