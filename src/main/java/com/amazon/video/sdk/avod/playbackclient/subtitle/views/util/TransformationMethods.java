/*
 * Supplies two shared TransformationMethod instances for TextView: NO_OP hands back the text
 * untouched, and ALL_CAPS upper-cases it using the view's current locale. TypefaceFactory attaches
 * ALL_CAPS to the small-capitals font and NO_OP to every other font. Private constructors leave
 * these two constants as the only instances, and neither keeps state, so both can be shared across
 * views.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.views.util;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import java.util.Locale;

/**
 * This is an util class for {@link android.widget.TextView} to declare constants for instances of common
 * implementations of {@link android.text.method.TransformationMethod}.
 */
public class TransformationMethods {
    private TransformationMethods() { }

    public static final TransformationMethod NO_OP = new NoOpTransformationMethod();
    public static final TransformationMethod ALL_CAPS = new AllCapsTransformationMethod();

    public static class NoOpTransformationMethod implements TransformationMethod {
        private NoOpTransformationMethod() { }

        @Override
        public CharSequence getTransformation(final CharSequence charSequence, final View view) {
            // Returning the same object keeps any spans on the text, whereas ALL_CAPS converts the
            // text to a plain String.
            return charSequence;
        }

        @Override
        public void onFocusChanged(final View view,
                                   final CharSequence charSequence,
                                   final boolean focused,
                                   final int direction,
                                   final Rect rect) {
            // Intentionally Blank
        }
    }

    public static class AllCapsTransformationMethod implements TransformationMethod {
        private AllCapsTransformationMethod() { }

        @Override
        public CharSequence getTransformation(final CharSequence charSequence,
                                              final View view) {
            // Case mapping depends on this locale, e.g. "i" becomes "I" in English but dotted "İ"
            // in Turkish; unlike NO_OP, this needs a non-null view.
            final Locale locale = view.getContext().getResources().getConfiguration().locale;
            return charSequence.toString().toUpperCase(locale);
        }

        @Override
        public void onFocusChanged(final View view,
                                   final CharSequence charSequence,
                                   final boolean focused,
                                   final int direction,
                                   final Rect rect) {
            // Intentionally Blank
        }
    }
}
