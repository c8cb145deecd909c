/*
 * Checked exception for subtitle failures that carries a SubtitleErrorCode, with UNKNOWN used when
 * the no-argument constructor is chosen.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import java.util.HashSet;
import java.util.Set;

/** An exception thrown during subtitle handling */
public class SubtitleException extends Exception {

    public enum SubtitleErrorCode {
        UNKNOWN,
        DOWNLOAD,
        PARSING;

        /**
         * Names of every SubtitleErrorCode constant, filled once in the static block from
         * values(), so adding a constant adds its name here.
         */
        public static final Set<String> ERROR_NAMES;

        static {
            ERROR_NAMES = new HashSet<>();
            for (final SubtitleErrorCode value : SubtitleErrorCode.values()) {
                ERROR_NAMES.add(value.name());
            }
        }
    }

    public final SubtitleErrorCode mCode;

    public SubtitleException() {
        super();
        mCode = SubtitleErrorCode.UNKNOWN;
    }

    public SubtitleException(final SubtitleErrorCode code, final String message) {
        super(message);
        mCode = code;
    }

    public SubtitleException(final SubtitleErrorCode code, final String message, final Throwable t) {
        super(message, t);
        mCode = code;
    }
}
