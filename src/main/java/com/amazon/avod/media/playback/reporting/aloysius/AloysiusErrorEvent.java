/*
 * Describes one error as a media event: a context holding the error type and the source that type
 * maps to, a fatal flag, a details block with generic and specific messages and an optional stack
 * trace, and a consumption id. Values are gathered on a Builder and turned into nested Context and
 * Details objects when build() runs, which is also where missing required values fail. Stack trace
 * elements are stored as an immutable list of their string forms.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.model.MediaEvent;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Implementation of a {@link MediaEvent} for errors.
 */
public class AloysiusErrorEvent implements MediaEvent {
    
    private final Context mContext;
    private final boolean mFatal;
    private final Details mDetails;

    /**
     * May be null, since the builder doesn't require a consumption id.
     */
    private final String mConsumptionId;

    public String getConsumptionId() {
        return mConsumptionId;
    }

    public Context getContext() {
        return mContext;
    }

    public Details getDetails() {
        return mDetails;
    }

    @Override
    public MediaEventType getMediaEventType() {
        return MediaEventType.Error;
    }

    public boolean isFatal() {
        return mFatal;
    }

    /** Construct from a builder. */
    private AloysiusErrorEvent(final Builder builder) {
        // build() throws NullPointerException if type or genericMessage was never set: Context
        // calls type.getSource() and Message requires generic text. specificMessage and stackTrace
        // are optional and may end up null.
        Preconditions.checkNotNull(builder, "builder");
        mContext = new Context(builder.mType);
        mFatal = builder.mFatal;
        mDetails = new Details(new Details.Message(builder.mGenericMessage, builder.mSpecificMessage), builder.mStackTrace);
        mConsumptionId = builder.mConsumptionId;
    }

    /**
     * Details of the error.
     */
    public static class Details {
        private final Message mMessage;
        private final List<String> mStackTrace;

        /**
         * Returns null for a null array, so an event without a trace keeps null; otherwise returns
         * each frame's toString() in order, for example a two-element list that can't be modified
         * for two frames.
         */
        private static List<String> toStringList(final StackTraceElement[] elements) {
            if (elements == null) {
                return null;
            }
            final List<String> stackTrace = new ArrayList<>();
            for (StackTraceElement element : elements) {
                stackTrace.add(element.toString());
            }
            return ImmutableList.copyOf(stackTrace);
        }

        public Message getMessage() {
            return mMessage;
        }

        public List<String> getStackTrace() {
            return mStackTrace;
        }

        private Details(Message message, StackTraceElement[] stackTrace) {
            Preconditions.checkNotNull(message, "message");
            mMessage = message;
            mStackTrace = toStringList(stackTrace);
        }

        /**
         * Message associated with the error.
         */
        public static class Message {
            private final String mGeneric;
            private final String mSpecific;

            public String getGeneric() {
                return mGeneric;
            }

            public String getSpecific() {
                return mSpecific;
            }

            /**
             * Generic text is required; specific text may be null when the builder never set it.
             */
            private Message(final String generic, final String specific) {
                Objects.requireNonNull(generic);
                mGeneric = generic;
                mSpecific = specific;
            }
        }
    }

    /**
     * Details about the Error context.
     */
    public static class Context {
        private final Source mSource;
        private final Type mType;

        public Source getSource() {
            return mSource;
        }

        public Type getType() {
            return mType;
        }

        /**
         * The source is derived from the type, so the two always agree.
         */
        private Context(final Type type) {
            mSource = type.getSource();
            mType = type;
        }
    }

    /**
     * Source of the error.
     */
    public enum Source {
        Device,
        Application,
        Service,
        Player
    }

    /**
     * Type of error.
     */
    public enum Type {
        LowMemory(Source.Device),
        DiskIO(Source.Device),

        Unreachable(Source.Service),
        Error(Source.Service),

        ManifestParse(Source.Player),
        FragmentParse(Source.Player),
        FragmentRender(Source.Player),
        DRM(Source.Player),
        Unknown(Source.Player);

        /**
         * Set once by the constructor; Context copies it into each event through getSource().
         */
        private Source mSource;

        /**
         * @param source The {@link Source} of an error.
         */
        Type(final Source source) {
            mSource = source;
        }

        public Source getSource() {
            return mSource;
        }
    }

    /**
     * Builder for {@link AloysiusErrorEvent}.
     */
    public static class Builder {
        private String mConsumptionId;

        private boolean mFatal;
        private String  mGenericMessage;
        private String  mSpecificMessage;
        private StackTraceElement[] mStackTrace;
        private Type mType;

        /**
         * Can be called more than once; each call makes a new event from the current values and
         * converts the stack trace again.
         */
        public MediaEvent build() {
            return new AloysiusErrorEvent(this);
        }

        public Builder consumptionId(final String consumptionId) {
            mConsumptionId = consumptionId;
            return this;
        }
        
        public Builder fatal(final boolean fatal) {
            mFatal = fatal;
            return this;
        }

        /**
         * Setters reject null, so a value can be left unset but not set back to null.
         */
        public Builder genericMessage(final String message) {
            Preconditions.checkNotNull(message, "genericMessage");
            mGenericMessage = message;
            return this;
        }

        public Builder specificMessage(final String specificMessage) {
            Preconditions.checkNotNull(specificMessage, "specificMessage");
            mSpecificMessage = specificMessage;
            return this;
        }

        public Builder stackTrace(final StackTraceElement[] stackTrace) {
            Preconditions.checkNotNull(stackTrace, "stackTrace");
            mStackTrace = stackTrace;
            return this;
        }

        public Builder type(final Type type) {
            Preconditions.checkNotNull(type, "error type");
            mType = type;
            return this;
        }
    }
}
