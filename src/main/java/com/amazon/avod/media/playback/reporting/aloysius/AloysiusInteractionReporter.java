package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.playback.reporting.aloysius.state.InteractionEventStateMachine;
import com.amazon.avod.media.playback.reporting.aloysius.state.InteractionEventTrigger;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.qos.reporter.ContinuousPlayInputOption;
import com.amazon.avod.qos.reporter.SkipCardType;
import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Collections;

/**
 * Builds interaction events and adds them to the media event queue. When the config enables it,
 * each event is first gated by the shared interaction state machine.
 */
public class AloysiusInteractionReporter implements MediaEventReporter, AloysiusInteractionReporterInterface {

    private final MediaEventQueue mMediaEventQueue;
    private final InteractionEventStateMachine mInteractionEventStateMachine;
    private final AloysiusPlaybackStateTracker mAloysiusPlaybackStateTracker;
    private final DeviceIdentity mDeviceProperties;
    private final boolean mShouldUseInteractionStateLogic;

    /** Aloysius Interactive event context type */
    public enum Type {
        Play,
        Pause,
        Stop,
        SeekForward,
        SeekBackward,
        Next,
        Previous,
        ShowControls,
        FullscreenOn,
        FullscreenOff,
        TimedTextOn,
        TimedTextOff,
        TrackChange,
        Navigation,
        StartFromBeginning,
        Engage
    }

    /** Aloysius Interactive event context source */
    public enum Source {
        /**
         * A customer interacting with a detail page, whether that be the context hero, the
         * add-to-my-list button or any other on-page UI element.
         */
        DetailPage,
        /**
         * Changes resulting directly from playback or as a result of user interaction with the UX
         * from within the player window, or pre-built flows (like the coach marks) are defined as
         * having the player source (regardless of the underlying event type).
         */
        @Deprecated
        Player,
        /**
         * Player embedded in other applications.
         */
        PlayerSDK,
        /**
         * This covers all persistent UI elements rendered in the player window and all tray flows
         * (subtitles, audio tracks) including how the customer interacts with them or transitions
         * through them. This does not include any coach marks or other pre-built flows that exist only
         * to attract the customer to the player window.
         */
        PlayerUI,
        /**
         * Interactions with any content of the X-Ray page
         */
        XRay,
        /**
         * Interactions with the Next Up Card during Continuous play
         */
        ContinuousPlay,
        /**
         * Interactions on the Video Landing Page before clicking on Watch Now
         */
        LandingPage,
        /**
         * Interactions using Remote Control
         */
        Remote,
        /**
         * Interactions on the In Playback Carousel
         */
        InPlaybackCarousel,
    }

    /** Aloysius Interactive event context input */
    public enum Input {
        /**
         * This is the only input value, and every context built by this reporter uses it.
         */
        TouchScreenClick
    }

    /** Aloysius Interactive event context cause.
     * For trick play, represents a distinct cause for user driven seek events.
     *
     * For next up card interactions, represents the distinct cause of the card hide.
     * */
    public enum Cause {
        /** Customer is the cause of the interaction */
        Customer,
        /**
         * This is either for the client startPlaybackWithTimeWindow request made outside known PTS.
         * OR when customer seeks immediately after ad break and playback is outside of the PTS.
         */
        OutOfTimeWindow,
        /** CX seeks after ad break where playback startPTS = 0. */
        SeekAfterAdBreak,
        /** Customer is interacting from a second screen */
        RemoteDevice,
        /** The client application is the cause of the interaction. */
        Client,
        /** Concurrency limit was breached */
        ConcurrencyBreach,
        /** Platform initiated action */
        Platform,
        /** Autoplay is independent of customer and client */
        Autoplay,
        /**
         * The semicolon ends the constant list so the enum can declare a method.
         */
        ;

        /**
         * Case-insensitive lookup of a cause by name; null for null, empty or unknown values.
         */
        public static Cause fromString(final String value) {
            // The match ignores case, so "autoplay" returns Autoplay. Callers must handle null for
            // input that is unknown, null or empty.
            if (Strings.isNullOrEmpty(value)) {
                return null;
            }
            for (final Cause cause : values()) {
                if (cause.name().equalsIgnoreCase(value)) {
                    return cause;
                }
            }
            return null;
        }
    }

    /** Aloysius Interactive event context navigation type */
    public enum NavigationType {
        SkipCard,
        ContinuousPlay,
        Notification,
    }

    /** Value of the input associated with a navigation event, unique for each navigation type. */
    public enum NotificationInputOption {
        Dismiss,
        Yes,
        No
    }

    public AloysiusInteractionReporter(final MediaEventQueue mediaEventQueue, final AloysiusPlaybackStateTracker aloysiusPlaybackStateTracker) {
        // Uses the shared config, the shared state machine and the device identity from shared
        // dependencies.
        this(mediaEventQueue,
                aloysiusPlaybackStateTracker,
                AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG,
                InteractionEventStateMachine.getInstance(),
                MediaSystemSharedDependencies.SingletonHolder.sInstance.getDeviceIdentity());
    }

    public AloysiusInteractionReporter(final MediaEventQueue mediaEventQueue, final DeviceIdentity deviceProperties) {
        // Without a tracker, reportOpen queues the Open event but signals no intent of play.
        this(mediaEventQueue,
                null,
                AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG,
                InteractionEventStateMachine.getInstance(),
                deviceProperties);
    }

    public AloysiusInteractionReporter(
            final MediaEventQueue mediaEventQueue,
            final AloysiusPlaybackStateTracker aloysiusPlaybackStateTracker,
            final AloysiusConfig aloysiusConfig,
            final InteractionEventStateMachine interactionEventStateMachine,
            final DeviceIdentity deviceProperties) {

        this.mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        this.mInteractionEventStateMachine = Preconditions.checkNotNull(interactionEventStateMachine, "interactionEventStateMachine");
        // The tracker may be null, as the device-identity constructor passes it. Every use must be
        // guarded.
        this.mAloysiusPlaybackStateTracker = aloysiusPlaybackStateTracker;
        this.mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");

        // Initialize from AloysiusConfig
        this.mShouldUseInteractionStateLogic = Preconditions.checkNotNull(aloysiusConfig, "config")
                .mShouldUseInteractionStateLogic.getValue().booleanValue();
    }

    /**
     * There is nothing to set up or release, so both lifecycle calls are no-ops.
     */
    @Override
    public void initialize() {
    }

    @Override
    public void terminate() {
    }

    /*
     * As of now, this reporter supports a single interaction type
     * of TrackChange and its associated source type of Player
     */
    public void reportAudioTrackChange() {
        reportEvent(Type.TrackChange, Source.Player);
    }

    public void reportEvent(final Type type, final Source source) {
        this.reportEvent(type,
                source,
                null,
                null);
    }

    /*
     * Reports FullscreenOff when entering PIP mode and FullscreenOn otherwise,
     * with the associated source type of Player
     */
    public void reportFullscreenStatusForPIPMode(final boolean isInPIPMode) {
        // Entering picture-in-picture counts as leaving fullscreen.
        this.reportEvent(isInPIPMode ? Type.FullscreenOff : Type.FullscreenOn, Source.Player);
    }

    /*
     * As of now, this reporter supports a single interaction type
     * of Next and its associated source type of Player
     */
    @Override
    public void reportNextEvent() {
        this.reportEvent(Type.Next, Source.Player, null, Cause.Customer);
    }

    /*
     * As of now, this reporter supports a single interaction type for playback stop
     * of "Stop" and its associated source type of 'Player'
     */
    public void reportPlaybackStop() {
        this.reportEvent(Type.Stop, Source.Player);
    }

    /*
     * Reports a playback Open event without a client id
     */
    public void reportOpen() {
        final String clientId = null;
        this.reportOpen(clientId);
    }

    /*
     * Reports a playback Open event and signals intent of play to the playback state tracker, if any
     */
    public void reportOpen(final String clientId) {
        // The Open event goes straight to the queue without passing the state machine, the config
        // flag or the lock. It carries a Feature content context and empty buffer lists.
        final AloysiusPlaybackReporter.PlaybackMediaEvent.Builder playbackMediaEventBuilder = new AloysiusPlaybackReporter.PlaybackMediaEvent.Builder();
        playbackMediaEventBuilder.action(AloysiusPlaybackReporter.PlaybackMediaEvent.Action.Open);
        playbackMediaEventBuilder.contentContext(AloysiusPlaybackReporter.PlaybackMediaEvent.ContentContext.Feature);
        playbackMediaEventBuilder.frontBuffer(Collections.emptyList());
        playbackMediaEventBuilder.backBuffer(Collections.emptyList());
        playbackMediaEventBuilder.rendererBuffer(Collections.emptyList());
        playbackMediaEventBuilder.clientId(clientId);

        // The tracker is signalled before the Open event is queued, and only when a tracker was
        // supplied.
        if (mAloysiusPlaybackStateTracker != null) {
            mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.IntentOfPlay);
        }

        mMediaEventQueue.add(playbackMediaEventBuilder.build());
    }

    /*
     * As of now this reporter, supports single interaction type for play/resume of "Play"
     * where the source is the details page
     */
    public void reportWatchNow() {
        reportEvent(Type.Play, Source.DetailPage);
    }

    public void reportContinuousPlayFollowEvent(final Source interactionSource, final Cause cause, final String contentId) {
        // The source is checked here so a null fails with the "source" message. The trigger always
        // uses the Navigation type, so the state machine sees it like any other navigation event.
        Preconditions.checkNotNull(interactionSource, "source");
        this.reportEvent(getInteractionContextBuilder(Type.Navigation, interactionSource).followContinuousPlayNavigation().cause(cause).build(),
                new InteractionEventTrigger(Type.Navigation, interactionSource),
                contentId);
    }

    public void reportContinuousPlayHideEvent(final Source interactionSource, final Cause cause, final String contentId) {
        Preconditions.checkNotNull(interactionSource, "source");
        this.reportEvent(getInteractionContextBuilder(Type.Navigation, interactionSource).hideContinuousPlayNavigation().cause(cause).build(),
                new InteractionEventTrigger(Type.Navigation, interactionSource),
                contentId);
    }

    public void reportIntroSkipCardFollowEvent(final Source interactionSource, final Cause cause, final String contentId) {
        Preconditions.checkNotNull(interactionSource, "source");
        this.reportEvent(getInteractionContextBuilder(Type.Navigation, interactionSource).followSkipCardNavigation().cause(cause).build(),
                new InteractionEventTrigger(Type.Navigation, interactionSource),
                contentId);
    }

    public void reportIntroSkipCardHideEvent(final Source interactionSource, final Cause cause, final String contentId) {
        Preconditions.checkNotNull(interactionSource, "source");
        this.reportEvent(getInteractionContextBuilder(Type.Navigation, interactionSource).hideSkipCardNavigation().cause(cause).build(),
                new InteractionEventTrigger(Type.Navigation, interactionSource),
                contentId);
    }

    @Override
    public void reportSeekEvent(final TimeSpan oldPosition, final TimeSpan newPosition) {
        // The comparison is strict, so an unchanged position counts as backward: old 5000 ms and
        // new 5000 ms reports SeekBackward. Both positions must be non-null.
        reportEvent(newPosition.getTotalMilliseconds() > oldPosition.getTotalMilliseconds() ? Type.SeekForward : Type.SeekBackward, Source.Player);
    }

    public void reportShowControlsEvent() {
        reportEvent(Type.ShowControls, Source.Player);
    }

    /**
     * The cause is always RemoteDevice, whatever the caller's source is. The contentId becomes the
     * target device id.
     */
    public void reportSecondScreenEvent(final Type type, final Source source, final String contentId) {
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkNotNull(source, "source");
        final InteractionMediaEvent.Context context = getInteractionContextBuilder(type, source).cause(Cause.RemoteDevice).build();
        final InteractionEventTrigger trigger = new InteractionEventTrigger(type, source);

        reportEvent(context, trigger, contentId);
    }

    public void reportEvent(final Type type,
            final Source source,
            final InteractionMediaEvent.Navigation navigation,
            final Cause cause) {
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkNotNull(source, "source");

        // The navigation may be null. A null cause becomes Customer.
        final InteractionMediaEvent.Context context = getInteractionContextBuilder(type, source).navigation(navigation).cause(cause).build();
        final InteractionEventTrigger trigger = new InteractionEventTrigger(type, source);

        reportEvent(context, trigger, null);
    }

    private void reportEvent(final InteractionMediaEvent.Context interactionEventContext, final InteractionEventTrigger interactionEventTrigger, final String contentId) {
        Preconditions.checkNotNull(interactionEventContext, "context");
        Preconditions.checkNotNull(interactionEventTrigger, "interactionEventTrigger");

        // The state machine is a shared instance by default, so locking on it keeps the
        // accept-or-reject decision and the enqueue together. Events accepted from different
        // threads then reach the queue in the order the state machine took them.
        synchronized (mInteractionEventStateMachine) {
            // Short-circuit order matters: when the config flag is off, doTrigger is never called,
            // so the state machine does not advance and every event is enqueued. When the flag is
            // on, a rejected trigger is logged and dropped.
            if (mShouldUseInteractionStateLogic && !mInteractionEventStateMachine.doTrigger(interactionEventTrigger)) {
                DLog.warnf("Ignoring Aloysius Interaction event - type: %s, source: %s", interactionEventTrigger.getType(), interactionEventTrigger.getSource());
                return;
            }

            DLog.finestf("Reporting Aloysius Interactive Event - type: %s, source %s", interactionEventTrigger.getType(), interactionEventTrigger.getSource());
            enqueInteractionEvent(interactionEventContext, contentId);
        }
    }

    private void enqueInteractionEvent(final InteractionMediaEvent.Context interactionEventContext, final String contentId) {
        // The contentId argument is stored as the target device id. Paths that pass null leave it
        // unset.
        final MediaEvent event = getInteractionMediaEventBuilder().targetDeviceId(contentId).context(interactionEventContext).build();
        mMediaEventQueue.add(event);
    }

    private InteractionMediaEvent.Context.ContextBuilder getInteractionContextBuilder(Type type, Source source) {
        // Every context gets TouchScreenClick as its input, whatever the source is (including
        // Remote).
        return new InteractionMediaEvent.Context.ContextBuilder().type(type).source(source)
                .input(Input.TouchScreenClick);
    }

    private InteractionMediaEvent.Builder getInteractionMediaEventBuilder() {
        return new InteractionMediaEvent.Builder().sourceDeviceId(mDeviceProperties.getDeviceId());
    }

    public void reportNotificationOptionDisagreeEvent(final Source interactionSource, final Cause cause, final String contentId) {
        Preconditions.checkNotNull(interactionSource, "source");
        this.reportEvent(getInteractionContextBuilder(Type.Navigation, interactionSource).disagreeNotificationNavigation().cause(cause).build(),
                new InteractionEventTrigger(Type.Navigation, interactionSource),
                contentId);
    }

    public void reportNotificationOptionAgreeEvent(final Source interactionSource, final Cause cause, final String contentId) {
        Preconditions.checkNotNull(interactionSource, "source");
        this.reportEvent(getInteractionContextBuilder(Type.Navigation, interactionSource).agreeNotificationNavigation().cause(cause).build(),
                new InteractionEventTrigger(Type.Navigation, interactionSource),
                contentId);
    }

    /** Aloysius Interaction media event */
    public static class InteractionMediaEvent implements MediaEvent {
        private final Context mContext;
        private final String mSourceDeviceId;
        private final String mTargetDeviceId;

        private InteractionMediaEvent(final Builder builder) {
            mContext = builder.mContext;
            mSourceDeviceId = builder.mSourceDeviceId;
            mTargetDeviceId = builder.mTargetDeviceId;
        }

        public Context getContext() {
            return mContext;
        }

        @Override
        public MediaEvent.MediaEventType getMediaEventType() {
            return MediaEvent.MediaEventType.Interaction;
        }

        public String getSourceDeviceId() {
            return mSourceDeviceId;
        }

        public String getTargetDeviceId() {
            return mTargetDeviceId;
        }

        public static class Builder {
            private Context mContext;
            private String mSourceDeviceId;
            private String mTargetDeviceId = null;

            /**
             * This setter is private, so only the outer class sets the source id, always from the
             * device identity.
             */
            private Builder sourceDeviceId(final String sourceDeviceId) {
                mSourceDeviceId = sourceDeviceId;
                return this;
            }

            public Builder context(final Context context) {
                mContext = context;
                return this;
            }

            public Builder targetDeviceId(final String targetDeviceId) {
                mTargetDeviceId = targetDeviceId;
                return this;
            }

            /**
             * Build does no validation, so a missing context or device id stays null in the event.
             */
            public MediaEvent build() {
                return new InteractionMediaEvent(this);
            }
        }

        public static class Navigation {
            private final NavigationType mType;

            public Navigation(final NavigationType type) {
                mType = Preconditions.checkNotNull(type, "NavigationType type");
            }

            /**
             * Serialized under the "_type" key rather than "type".
             */
            @JsonProperty("_type")
            public NavigationType getType() {
                return mType;
            }
        }

        public static class NotificationNavigation extends Navigation {
            private final NotificationInputOption mInput;
            private String mPurpose;

            /**
             * The constructor is private, so only ContextBuilder creates these. Purpose is always
             * null on those paths.
             */
            private NotificationNavigation(final NavigationType type, final NotificationInputOption input, final String purpose) {
                super(type);
                mInput = input;
                mPurpose = purpose;
            }

            public NotificationInputOption getInput() {
                return mInput;
            }

            public String getPurpose() {
                return mPurpose;
            }
        }

        public static class ContinuousPlayNavigation extends Navigation {
            private final ContinuousPlayInputOption mInput;
            private final String mRefMarker;

            public ContinuousPlayNavigation(final NavigationType type, final ContinuousPlayInputOption input, final String refMarker) {
                super(type);
                // Both input and refMarker are required. A null for either fails at construction.
                mInput = Preconditions.checkNotNull(input, "ContinuousPlayNavigation input");
                mRefMarker = Preconditions.checkNotNull(refMarker, "ContinuousPlayNavigation refMarker");
            }

            public ContinuousPlayInputOption getInput() {
                return mInput;
            }

            public String getRefMarker() {
                return mRefMarker;
            }
        }

        public static class SkipCardNavigation extends Navigation {
            private final ContinuousPlayInputOption mInput;
            private final SkipCardType mCardType;

            public SkipCardNavigation(final NavigationType type, final ContinuousPlayInputOption input, final SkipCardType cardType) {
                super(type);
                mInput = Preconditions.checkNotNull(input, "SkipCardNavigation input");
                mCardType = Preconditions.checkNotNull(cardType, "SkipCardNavigation cardType");
            }

            public SkipCardType getCardType() {
                return mCardType;
            }

            public ContinuousPlayInputOption getInput() {
                return mInput;
            }
        }

        public static class Context {
            private final Type mType;
            private final Source mSource;
            private final Input mInput;
            /**
             * All fields are final, so a built context cannot change after it is queued.
             */
            private final Cause mCause;
            private final Navigation mNavigation;

            private Context(final ContextBuilder contextBuilder) {
                Preconditions.checkNotNull(contextBuilder, "contextBuilder");
                mType = contextBuilder.mType;
                mSource = contextBuilder.mSource;
                mInput = contextBuilder.mInput;
                mCause = contextBuilder.mCause;
                mNavigation = contextBuilder.mNavigation;
            }

            public Cause getCause() {
                return mCause;
            }

            public Input getInput() {
                return mInput;
            }

            public Navigation getNavigation() {
                return mNavigation;
            }

            public Source getSource() {
                return mSource;
            }

            public Type getType() {
                return mType;
            }

            public static class ContextBuilder {
                private Source mSource;
                private Type mType;
                private Input mInput = null;
                private Cause mCause = null;
                private Navigation mNavigation = null;

                public ContextBuilder type(final Type type) {
                    // Type and source are required and checked immediately. Input, cause and
                    // navigation stay null unless they are set.
                    mType = Preconditions.checkNotNull(type, "interaction event type");
                    return this;
                }

                public ContextBuilder source(final Source source) {
                    mSource = Preconditions.checkNotNull(source, "interaction event source");
                    return this;
                }

                public ContextBuilder input(final Input input) {
                    mInput = input;
                    return this;
                }

                /** A missing cause defaults to Customer */
                public ContextBuilder cause(final Cause cause) {
                    // Every report path calls cause(), so contexts built here never carry a null
                    // cause. Passing null, as reportEvent(type, source) does, yields Customer.
                    mCause = cause == null ? Cause.Customer : cause;
                    return this;
                }

                public ContextBuilder navigation(final Navigation navigation) {
                    mNavigation = navigation;
                    return this;
                }

                public ContextBuilder agreeNotificationNavigation() {
                    mNavigation = new NotificationNavigation(NavigationType.Notification, NotificationInputOption.Yes, null);
                    return this;
                }

                public ContextBuilder disagreeNotificationNavigation() {
                    mNavigation = new NotificationNavigation(NavigationType.Notification, NotificationInputOption.No, null);
                    return this;
                }

                public ContextBuilder dismissNotificationNavigation() {
                    mNavigation = new NotificationNavigation(NavigationType.Notification, NotificationInputOption.Dismiss, null);
                    return this;
                }

                public ContextBuilder followContinuousPlayNavigation() {
                    // The ref marker is always "NextUpCard" for continuous-play navigation built
                    // here.
                    mNavigation = new ContinuousPlayNavigation(NavigationType.ContinuousPlay, ContinuousPlayInputOption.Follow, "NextUpCard");
                    return this;
                }

                public ContextBuilder hideContinuousPlayNavigation() {
                    mNavigation = new ContinuousPlayNavigation(NavigationType.ContinuousPlay, ContinuousPlayInputOption.Hide, "NextUpCard");
                    return this;
                }

                public ContextBuilder followSkipCardNavigation() {
                    // The card type is always Intro for skip-card navigation built here.
                    mNavigation = new SkipCardNavigation(NavigationType.SkipCard, ContinuousPlayInputOption.Follow, SkipCardType.Intro);
                    return this;
                }

                public ContextBuilder hideSkipCardNavigation() {
                    mNavigation = new SkipCardNavigation(NavigationType.SkipCard, ContinuousPlayInputOption.Hide, SkipCardType.Intro);
                    return this;
                }

                public Context build() {
                    return new Context(this);
                }
            }
        }
    }
}
