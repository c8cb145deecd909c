/*
 * Names three subtitle formats; one constant shares the enum's own name.
 */
package com.amazon.avod.core.subtitle;

public enum SubtitleFormat {
    DFXP, TTMLv2, SubtitleFormat;
}
