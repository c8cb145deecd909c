package com.amazon.avod.content.smoothstream;

/**
 * How much fragment validation should be performed.
 */
public enum FragmentValidationMode {
    /** No validation after downloading the fragment */
    NONE,

    /** Only validate fragment headers and no sample data */
    HEADER_ONLY,

    /** Iterate samples */
    ITERATE_SAMPLES;
}
