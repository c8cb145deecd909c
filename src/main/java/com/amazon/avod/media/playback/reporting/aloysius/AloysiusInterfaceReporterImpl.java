/*
 * Turns player interface changes into InterfaceMediaEvent objects and posts them on a
 * MediaEventQueue. The covered changes include the buffering spinner, trick play, skip and next-up
 * cards, maturity rating, carousel, notifications and moving the app to background or foreground.
 * Each report method builds one event through InterfaceMediaEvent.Builder, pairing a Component
 * subtype for the interface element with a source and a state, then adds it to the queue. When the
 * constructor flag is set, initialize registers an inner listener with the
 * ApplicationVisibilityTracker, and that listener turns foreground and background transitions into
 * Background show and hide events. terminate undoes that registration under the same flag, so
 * initialize and terminate are meant to be called as a pair.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.qos.reporter.ContinuousPlayInputOption;
import com.amazon.avod.qos.reporter.InPlaybackCarouselVisualStatus;
import com.amazon.avod.qos.reporter.InterfaceSource;
import com.amazon.avod.qos.reporter.InterfaceState;
import com.amazon.avod.qos.reporter.InterfaceType;
import com.amazon.avod.qos.reporter.NextUpCardType;
import com.amazon.avod.qos.reporter.NotificationDescription;
import com.amazon.avod.qos.reporter.SkipCardType;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.amazon.avod.util.ApplicationVisibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Aloysius implementation that reports user interface events correlated to media playback.
 */
public class AloysiusInterfaceReporterImpl implements AloysiusInterfaceReporter {

    /**
     * Tracker the visibility listener is attached to and detached from; either the shared holder
     * instance or one passed to the second constructor.
     */
    private final ApplicationVisibilityTracker mAppVisibilityTracker;
    /**
     * Created once in the constructor, so the instance that initialize registers is the same one
     * terminate looks up and removes.
     */
    private final ApplicationVisibilityTracker.ApplicationVisibilityListener mStateListener;

    private final MediaEventQueue mMediaEventQueue;
    /**
     * Gates both registration in initialize and removal in terminate; when false, Background
     * events only arise from direct calls to the two background and foreground report methods.
     */
    private final boolean mShouldListenToStateChangeEvent;

    /**
     * Media event describing a user interface change.
     */
    public static class InterfaceMediaEvent implements MediaEvent {

        /**
         * All three values are copied from the Builder, and build checks none of them, so an event
         * built without a source, state or component holds null for that field.
         */
        private final InterfaceSource mSource;
        private final InterfaceState mState;
        private final Component mComponent;

        /**
         * Component under consideration for a given interface event.
         */
        public static class Component {
            private final InterfaceType mType;
            private Component(final InterfaceType type) {
                mType = type;
            }

            /**
             * Jackson annotation that names this property _type when a component is serialized;
             * every subclass inherits it, so the element type sits under the same key next to the
             * subclass's own getters.
             */
            @JsonProperty("_type")
            public InterfaceType getType() {
                return mType;
            }
        }

        public static class NextUpCardComponent extends Component {
            /**
             * Stored as given with no range check; the report methods name it in milliseconds, and
             * zero or negative values pass through unchanged.
             */
            private final int mTimeRemaining;
            private final String mRefMarker;
            private final NextUpCardType mCardType;
            /**
             * Not checked by the Builder or the report methods, so it may be null, as may the ref
             * marker.
             */
            private final ImmutableSet<ContinuousPlayInputOption> mInputOptions;

            private NextUpCardComponent(final InterfaceType type,
                                        final int timeRemaining,
                                        final String refMarker,
                                        final NextUpCardType cardType,
                                        final ImmutableSet<ContinuousPlayInputOption> inputOptions) {
                super(type);
                mTimeRemaining = timeRemaining;
                mRefMarker = refMarker;
                mCardType = cardType;
                mInputOptions = inputOptions;
            }

            public int getTimeRemaining() {
                return mTimeRemaining;
            }

            public String getRefMarker() {
                return mRefMarker;
            }

            public NextUpCardType getCardType() {
                return mCardType;
            }

            public ImmutableSet<ContinuousPlayInputOption> getInputOptions() {
                return mInputOptions;
            }
        }

        public static class MaturityRatingComponent extends Component {
            private final String mMaturityRating;

            /**
             * The rating string is stored as given and may be null, since
             * reportInPlaybackRatingEvent only checks the state.
             */
            private MaturityRatingComponent(final InterfaceType type, final String maturityRating) {
                super(type);
                mMaturityRating = maturityRating;
            }

            public String getMaturityRating() {
                return mMaturityRating;
            }
        }

        public static class InPlaybackCarouselComponent extends Component {
            /**
             * Never null-checked on the way in from reportInPlaybackCarouselEvent, so the status
             * may be null.
             */
            private final InPlaybackCarouselVisualStatus mVisualStatus;

            /**
             * Constructor.
             */
            private InPlaybackCarouselComponent(final InterfaceType type,
                                               final InPlaybackCarouselVisualStatus visualStatus) {
                super(type);
                mVisualStatus = visualStatus;
            }

            /**
             * Gets the visual status of the in-player carousel.
             *
             * @return the current visual status of the carousel.
             */
            public InPlaybackCarouselVisualStatus getVisualStatus() {
                return mVisualStatus;
            }
        }

        /**
         * reportNotificationShowEvent passes null here when it gets no NotificationDescription, so
         * readers of this component must allow a null description.
         */
        public static class NotificationComponent extends Component {
            private final String mDescription;

            private NotificationComponent(final InterfaceType type, final String description) {
                super(type);
                mDescription = description;
            }

            public String getDescription() {
                return mDescription;
            }
        }

        public static class SkipCardComponent extends Component {
            /**
             * The one component detail that the Builder requires to be non-null.
             */
            private final SkipCardType mCardType;

            private SkipCardComponent(final InterfaceType type, final SkipCardType cardType) {
                super(type);
                mCardType = cardType;
            }

            public SkipCardType getCardType() {
                return mCardType;
            }
        }

        /**
         * Builder to create a {@link InterfaceMediaEvent} object.
         */
        public static class Builder {
            /**
             * None of these fields has a default; build copies whatever has been set, leaving null
             * for any setter never called.
             */
            private InterfaceSource source;
            private InterfaceState state;
            /**
             * Every component method replaces this field, so when several are chained only the
             * last one survives into the event.
             */
            private Component component;

            /**
             * Optional component details.
             */
            public Builder component(final InterfaceType type) {
                // Only the type is needed because a plain Component carries nothing else; spinner,
                // trick play and background events use this overload.
                Preconditions.checkNotNull(type, "type");
                component = new Component(type);
                return this;
            }

            /**
             * Optional component details.
             */
            public Builder component(final InterfaceType type, final String description) {
                // The description is not checked, so a null text from reportNotificationShowEvent
                // is stored unchanged.
                Preconditions.checkNotNull(type, "type");
                component = new NotificationComponent(type, description);
                return this;
            }

            /**
             * Optional component details.
             */
            public Builder component(final InterfaceType type, final SkipCardType cardType) {
                // Both arguments are checked, so a null SkipCardType throws NullPointerException
                // before the event is built or queued.
                Preconditions.checkNotNull(type, "type");
                Preconditions.checkNotNull(cardType, "skipCardType");
                component = new SkipCardComponent(type, cardType);
                return this;
            }

            /**
             * Component details for the next up card.
             */
            public Builder nextUpCardComponent(
                    final int timeRemaining,
                    final String refMarker,
                    final NextUpCardType cardType,
                    final ImmutableSet<ContinuousPlayInputOption> inputOptions) {
                // The type is fixed to NextUpCard, so these details cannot be paired with another
                // interface type; only cardType is checked here.
                Preconditions.checkNotNull(cardType, "nextUpCardType");
                component = new NextUpCardComponent(
                        InterfaceType.NextUpCard, timeRemaining, refMarker, cardType, inputOptions);
                return this;
            }

            /**
             * Optional component details.
             */
            public Builder InPlaybackCarouselComponent(final InterfaceType type,
                                                                     final InPlaybackCarouselVisualStatus visualStatus) {
                // Only the type is checked; the visual status is stored even when null.
                Preconditions.checkNotNull(type, "type");
                component = new InPlaybackCarouselComponent(type, visualStatus);
                return this;
            }

            /**
             * Optional component details.
             */
            public Builder MaturityRatingComponent(final InterfaceType type, final String maturityRating) {
                Preconditions.checkNotNull(type, "type");
                component = new MaturityRatingComponent(type, maturityRating);
                return this;
            }

            /**
             * Component details for trick play.
             */
            public Builder TrickPlayComponent() {
                // Produces the same component as component(InterfaceType.TrickPlay), which is the
                // overload reportTrickPlayEvent uses.
                component = new Component(InterfaceType.TrickPlay);
                return this;
            }

            /**
             * {@link InterfaceSource}.
             */
            public Builder source(final InterfaceSource interfaceSource) {
                // Rejecting null here keeps a set source non-null, but build still accepts a
                // Builder on which source was never called.
                Preconditions.checkNotNull(interfaceSource, "source");
                this.source = interfaceSource;
                return this;
            }

            /**
             * {@link InterfaceState}.
             */
            public Builder state(final InterfaceState interfaceState) {
                Preconditions.checkNotNull(interfaceState, "state");
                this.state = interfaceState;
                return this;
            }

            /**
             * Builds and returns an instance of {@link MediaEvent} based on the parameters
             * of the {@link Builder}.
             *
             * @return the {@link MediaEvent}.
             */
            public MediaEvent build() {
                // Nothing is validated at this point; a Builder with nothing set yields an event
                // whose source, state and component are all null.
                return new InterfaceMediaEvent(this);
            }
        }

        /**
         * Every interface event reports the same Interface type whatever its component, so
         * consumers tell elements apart by the component's type.
         */
        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Interface;
        }

        public Component getComponent() {
            return mComponent;
        }

        public InterfaceSource getSource() {
            return mSource;
        }

        public InterfaceState getState() {
            return mState;
        }

        /**
         * Reads the Builder's private fields directly, which works because both are nested in the
         * same top-level class; the event keeps no reference to the Builder, so later Builder
         * calls do not change it.
         */
        private InterfaceMediaEvent(final Builder builder) {
            Preconditions.checkNotNull(builder, "builder");
            mSource = builder.source;
            mState = builder.state;
            mComponent = builder.component;
        }
    }

    /**
     * A custom ApplicationVisibilityListener which reports player to foreground and background events.
     */
    private class StateChangeListener implements ApplicationVisibilityTracker.ApplicationVisibilityListener {

        @Override
        public void onApplicationVisibilityChanged(final ApplicationVisibility applicationVisibility,
                                                   final ApplicationVisibility newApplicationVisibility) {
            // Only the foreground flag of the old and new visibility is compared; any other
            // difference between the two values produces no event.
            final boolean appWasInForeground = applicationVisibility.mIsAppInForeground;
            final boolean appIsInForeground = newApplicationVisibility.mIsAppInForeground;
            // Example: true to false reports Background Show, false to true reports Background
            // Hide, and true to true or false to false reports nothing, so repeated callbacks with
            // an unchanged state add no duplicate events.
            if (appWasInForeground && !appIsInForeground) {
                reportPlayerToBackgroundEvent();
            } else if (!appWasInForeground && appIsInForeground) {
                reportPlayerToForegroundEvent();
            }
        }
    }

    /**
     * Constructor.
     *
     * @param mediaEventQueue {@link MediaEventQueue} on which interface events are to be posted.
     * @param shouldListenToStateChangeEvent indicates whether to listen to state change or not.
     */
    public AloysiusInterfaceReporterImpl(@Nonnull final MediaEventQueue mediaEventQueue,
                                         final boolean shouldListenToStateChangeEvent) {
        // Delegates to the second constructor with the tracker held in
        // ApplicationVisibilityTracker.Holder.
        this(mediaEventQueue, ApplicationVisibilityTracker.Holder.sInstance, shouldListenToStateChangeEvent);
    }

    /**
     * Constructor.
     *
     * @param mediaEventQueue {@link MediaEventQueue} on which interface events are to be posted.
     * @param applicationVisibilityTracker Tracker which tracks the foreground/background visibility.
     * @param shouldListenToStateChangeEvent indicates whether to listen to state change or not.
     */
    public AloysiusInterfaceReporterImpl(@Nonnull final MediaEventQueue mediaEventQueue,
                                         @Nonnull final ApplicationVisibilityTracker applicationVisibilityTracker,
                                         final boolean shouldListenToStateChangeEvent) {
        // The listener is created even when the flag is false, so mStateListener is never null
        // once construction finishes.
        mStateListener = new StateChangeListener();
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mAppVisibilityTracker = Preconditions.checkNotNull(applicationVisibilityTracker,
                "applicationVisibilityTracker");
        mShouldListenToStateChangeEvent = shouldListenToStateChangeEvent;
    }

    @Override
    public void initialize() {
        // Registration happens here rather than in the constructor, so a reporter that is
        // constructed but never initialized receives no visibility callbacks.
        if (mShouldListenToStateChangeEvent) {
            mAppVisibilityTracker.addAppVisibilityListenerWithImmediateCallback(mStateListener);
        }
    }

    @Override
    public void terminate() {
        if (mShouldListenToStateChangeEvent) {
            // The constructor already checked the tracker and created the listener, so these
            // checks pass for any reporter built through it.
            Objects.requireNonNull(mAppVisibilityTracker);
            Preconditions.checkNotNull(mStateListener, "listener");
            // Removes the listener from the tracker's collection directly, then takes any runnable
            // queued for it out of mCurrentRunnables and cancels it on the tracker's handler.
            mAppVisibilityTracker.mListeners.remove(mStateListener);
            // Drop any pending notification queued for this listener.
            final ApplicationVisibilityTracker.NotifyRunnable runnable =
                    mAppVisibilityTracker.mCurrentRunnables.remove(mStateListener);
            mAppVisibilityTracker.mHandler.removeCallbacks(runnable);
        }
    }

    @Override
    public void reportBufferingSpinnerShowEvent(@Nonnull final InterfaceSource interfaceSource) {
        // Fails before anything is built, so a null source never reaches the queue.
        Preconditions.checkNotNull(interfaceSource, "interfaceSource");
        final MediaEvent mediaEvent = new InterfaceMediaEvent.Builder()
                .component(InterfaceType.Spinner)
                .source(interfaceSource)
                .state(InterfaceState.Show)
                .build();
        // Adding to the queue is the only side effect; the reporter keeps no reference to the
        // event afterwards.
        mMediaEventQueue.add(mediaEvent);
    }

    @Override
    public void reportBufferingSpinnerHideEvent(@Nonnull final InterfaceSource interfaceSource) {
        Preconditions.checkNotNull(interfaceSource, "interfaceSource");
        final MediaEvent mediaEvent = new InterfaceMediaEvent.Builder()
                .component(InterfaceType.Spinner)
                .source(interfaceSource)
                .state(InterfaceState.Hide)
                .build();
        mMediaEventQueue.add(mediaEvent);
    }

    /**
     * The caller supplies the state, so trick play can report any InterfaceState, not only Show
     * and Hide.
     */
    @Override
    public void reportTrickPlayEvent(@Nonnull final InterfaceSource interfaceSource,
                                     @Nonnull final InterfaceState interfaceState) {
        Preconditions.checkNotNull(interfaceSource, "interfaceSource");
        Preconditions.checkNotNull(interfaceState, "interfaceState");
        final MediaEvent mediaEvent = new InterfaceMediaEvent.Builder()
                .component(InterfaceType.TrickPlay)
                .source(interfaceSource)
                .state(interfaceState)
                .build();
        mMediaEventQueue.add(mediaEvent);
    }

    @Override
    public void reportSkipCardShowEvent(@Nonnull final SkipCardType skipCardType) {
        // The source is always Player for skip cards; a null skipCardType is rejected inside the
        // Builder, so it throws before anything is added.
        MediaEvent mediaEvent = new InterfaceMediaEvent.Builder()
                .component(InterfaceType.SkipCard, skipCardType)
                .source(InterfaceSource.Player)
                .state(InterfaceState.Show)
                .build();
        mMediaEventQueue.add(mediaEvent);
    }

    @Override
    public void reportSkipCardHideEvent(@Nonnull final SkipCardType skipCardType) {
        MediaEvent mediaEvent = new InterfaceMediaEvent.Builder()
                .component(InterfaceType.SkipCard, skipCardType)
                .source(InterfaceSource.Player)
                .state(InterfaceState.Hide)
                .build();
        mMediaEventQueue.add(mediaEvent);
    }

    @Override
    public void reportNextUpCardShowEvent(final int timeRemainingMs,
                                          final String refMarker,
                                          final NextUpCardType cardType,
                                          final ImmutableSet<ContinuousPlayInputOption> availableInputOptions) {
        // The show and hide versions build identical next-up components from the same four
        // arguments and differ only in state; a null cardType throws from the Builder.
        MediaEvent mediaEvent = new InterfaceMediaEvent.Builder()
                .nextUpCardComponent(timeRemainingMs, refMarker, cardType, availableInputOptions)
                .source(InterfaceSource.Player)
                .state(InterfaceState.Show)
                .build();
        mMediaEventQueue.add(mediaEvent);
    }

    @Override
    public void reportNextUpCardHideEvent(final int timeRemainingMs,
                                          final String refMarker,
                                          final NextUpCardType cardType,
                                          final ImmutableSet<ContinuousPlayInputOption> availableInputOptions) {
        MediaEvent mediaEvent = new InterfaceMediaEvent.Builder()
                .nextUpCardComponent(timeRemainingMs, refMarker, cardType, availableInputOptions)
                .source(InterfaceSource.Player)
                .state(InterfaceState.Hide)
                .build();
        mMediaEventQueue.add(mediaEvent);
    }

    @Override
    public void reportInPlaybackRatingEvent(final InterfaceState interfaceState, final String maturityRating) {
        Preconditions.checkNotNull(interfaceState, "interfaceState");
        // Only the state is checked above; a null maturityRating ends up in the component as null.
        final MediaEvent mediaEvent = new InterfaceMediaEvent.Builder()
                .MaturityRatingComponent(InterfaceType.MaturityRating, maturityRating)
                .source(InterfaceSource.Player)
                .state(interfaceState)
                .build();
        mMediaEventQueue.add(mediaEvent);
    }

    @Override
    public void reportInPlaybackCarouselEvent(final InterfaceState interfaceState, final InPlaybackCarouselVisualStatus carouselVisualStatus) {
        Preconditions.checkNotNull(interfaceState, "interfaceState");
        // Same pattern as the rating event: the source is fixed to Player, and only the state is
        // required.
        final MediaEvent mediaEvent = new InterfaceMediaEvent.Builder()
                .InPlaybackCarouselComponent(InterfaceType.InPlaybackCarousel, carouselVisualStatus)
                .source(InterfaceSource.Player)
                .state(interfaceState)
                .build();
        mMediaEventQueue.add(mediaEvent);
    }

    @Override
    public void reportNotificationShowEvent(@Nonnull final InterfaceSource interfaceSource,
                                            @Nullable final NotificationDescription notificationDescription) {
        Preconditions.checkNotNull(interfaceSource, "source");

        // Only the description's text is kept; with no description the event still carries a
        // NotificationComponent, whose description is null, rather than no component at all.
        final MediaEvent mediaEvent = new InterfaceMediaEvent.Builder()
                .component(InterfaceType.Notification, ((notificationDescription != null) ? notificationDescription.text : null))
                .source(interfaceSource)
                .state(InterfaceState.Show)
                .build();
        mMediaEventQueue.add(mediaEvent);
    }

    /**
     * Going to background is recorded as the Background element being shown, and returning as it
     * being hidden; the visibility listener calls these methods, and other callers may too,
     * whether or not the listener is registered.
     */
    @Override
    public void reportPlayerToBackgroundEvent() {
        final MediaEvent mediaEvent = new InterfaceMediaEvent.Builder()
                .component(InterfaceType.Background)
                .source(InterfaceSource.Player)
                .state(InterfaceState.Show)
                .build();
        mMediaEventQueue.add(mediaEvent);
    }

    @Override
    public void reportPlayerToForegroundEvent() {
        // Same component and source as the background event, so only the Hide state tells the two
        // apart.
        final MediaEvent mediaEvent = new InterfaceMediaEvent.Builder()
                .component(InterfaceType.Background)
                .source(InterfaceSource.Player)
                .state(InterfaceState.Hide)
                .build();
        mMediaEventQueue.add(mediaEvent);
    }
}
