/*
 * Holds one diagnostic record for the media event queue: a label, a value and a state, with the
 * label and value text cut to fixed lengths when the event is constructed. The nested Builder
 * collects the three parts and passes them to the constructor, which does all the null checking
 * and truncation.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticsState;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * An event emitted with diagnostics content.
 */
public class AloysiusDiagnosticEvent implements MediaEvent {

    /**
     * Maximum lengths in characters after truncation. A longer value or label is cut to exactly
     * this length, including the trailing ellipsis.
     */
    public final static int DIAGNOSTICS_VALUE_LENGTH = 200;
    public final static int DIAGNOSTICS_LABEL_LENGTH = 60;

    private final AloysiusDiagnosticsState mState;
    private final String mLabel;
    private final String mValue;

    public AloysiusDiagnosticEvent(@Nonnull final String label,
                                   @Nonnull final String value,
                                   @Nonnull final AloysiusDiagnosticsState state) {
        // The value is checked before the label, so when both are null the NullPointerException
        // names "value".
        mValue = getCheckedFieldText(value, "value", DIAGNOSTICS_VALUE_LENGTH);
        mLabel = getCheckedFieldText(label, "label", DIAGNOSTICS_LABEL_LENGTH);
        mState = checkNotNull(state, "state");
    }

    /**
     * Helper method that checks for null and truncates fields that are too long.
     * @return The field text, truncated if necessary.
     */
    private String getCheckedFieldText(@Nonnull final String fieldText,
                                       @Nonnull final String fieldName,
                                       final int maxLength) {
        checkNotNull(fieldName, "fieldName");
        checkNotNull(fieldText, fieldName);
        if (fieldText.length() > maxLength) {
            // Keeps maxLength - 3 characters and adds three dots, so the result is exactly
            // maxLength long. For example, a 75-character label becomes its first 57 characters
            // plus "...", 60 in all.
            return fieldText.substring(0, maxLength - 3) + "...";
        } else {
            return fieldText;
        }
    }

    public String getLabel() {
        return mLabel;
    }

    public AloysiusDiagnosticsState getState() {
        return mState;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public MediaEventType getMediaEventType() {
        return MediaEventType.Diagnostic;
    }

    /**
     * Builder for {@link AloysiusDiagnosticEvent} objects.
     */
    public static class Builder {
        private String mLabel;
        private String mValue;
        private AloysiusDiagnosticsState mState;

        /**
         * Fields that were never set stay null, so building without calling all three setters
         * fails in the constructor's null checks rather than here.
         */
        public AloysiusDiagnosticEvent build() {
            return new AloysiusDiagnosticEvent(mLabel, mValue, mState);
        }

        public Builder diagLabel(@Nonnull final String label) {
            checkNotNull(label, "label");
            mLabel = label;
            return this;
        }

        public Builder diagState(@Nonnull final AloysiusDiagnosticsState state) {
            checkNotNull(state, "state");
            mState = state;
            return this;
        }

        public Builder diagValue(@Nonnull final String value) {
            checkNotNull(value, "value");
            mValue = value;
            return this;
        }
    }
}
