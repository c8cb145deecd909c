/*
 * Reports the default display's state as display media events on a queue. Events are produced
 * either on request through produce() or whenever an HDMI audio plug broadcast arrives after
 * initialize() registers this object as a receiver. Both paths hand an EventRunnable to the
 * executor, which measures the display, works out the player size and presentation mode, and adds
 * the built event to the queue. The connection flag written by onReceive is read later by the
 * runnable, and terminate() unregisters the receiver under the same mutex that initialize() uses.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Insets;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This class is used for reporting display information and state.
 */
public class AloysiusDisplayReporter extends BroadcastReceiver implements MediaEventProducer, MediaEventReporter {
    /**
     * Broadcast action listened for; its integer extra "state" tells whether an HDMI audio sink is
     * plugged in.
     */
    private static final String HDMI_AUDIO_PLUG_MEDIA = "android.media.action.HDMI_AUDIO_PLUG";
    private final Context mContext;
    private final DisplayManager mDisplayManager;
    /**
     * Runs every EventRunnable; set once by either constructor.
     */
    private ExecutorService mDisplayEventExecutor;
    /**
     * Last HDMI state seen by onReceive; false until the first broadcast arrives, and copied into
     * each event built afterwards.
     */
    private boolean mIsConnected;
    /**
     * Guards registration so initialize and terminate don't interleave their updates to
     * mIsRegistered.
     */
    private final Object mMutex = new Object();
    /**
     * True between initialize and terminate; lets terminate skip unregistering a receiver that was
     * never registered.
     */
    private boolean mIsRegistered;
    private final MediaEventQueue mMediaEventQueue;
    private final PlaybackDisplayContext mPlaybackDisplayContext;
    private final WindowManager mWindowManager;
    /**
     * Name of the Display method looked up by reflection below API 30 when real metrics are
     * requested.
     */
    private static final String PRIVATE_METHOD_GETMETRICS = "getRealMetrics";
    /**
     * Chooses between the size found by getRealDisplayMetrics and the size from
     * Display.getMetrics.
     */
    private final boolean mShouldUseRealDisplayMetricsForReporting;

    /**
     * Display event.
     */
    public static class DisplayMediaEvent implements MediaEvent {
        private final boolean mConnected;
        private final DisplayInfo mDisplay;
        private final DisplayInfo mPlayer;
        private final Visible mVisible;
        private final Mode mMode;

        public DisplayInfo getDisplay() {
            return mDisplay;
        }

        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Display;
        }

        public Mode getMode() {
            return mMode;
        }

        public DisplayInfo getPlayer() {
            return mPlayer;
        }

        public Visible getVisible() {
            return mVisible;
        }

        public boolean isConnected() {
            return mConnected;
        }

        /**
         * Copies the builder's values as they stand; anything never set on the builder stays null
         * or false here.
         */
        private DisplayMediaEvent(Builder builder) {
            Preconditions.checkNotNull(builder, "builder");
            mConnected = builder.mConnected;
            mDisplay = builder.mDisplay;
            mPlayer = builder.mPlayer;
            mVisible = builder.mVisible;
            mMode = builder.mMode;
        }

        public enum Mode {
            Fullscreen,
            Embedded,
            PictureInPicture
        }

        /**
         * Builder for {@link DisplayMediaEvent}.
         */
        public static class Builder {
            private boolean mConnected;
            private DisplayInfo mDisplay;
            private DisplayInfo mPlayer;
            private Visible mVisible;
            private Mode mMode;

            /**
             * Private, so builders are only created inside AloysiusDisplayReporter, here by
             * EventRunnable.
             */
            private Builder() {
            }

            public MediaEvent build() {
                return new DisplayMediaEvent(this);
            }

            public Builder connected(final boolean connected) {
                mConnected = connected;
                return this;
            }

            public Builder display(final int width, final int height) {
                mDisplay = new DisplayInfo(width, height);
                return this;
            }

            public Builder mode(final Mode mode) {
                Preconditions.checkNotNull(mode, "mode");
                mMode = mode;
                return this;
            }

            public Builder player(final int width, final int height) {
                mPlayer = new DisplayInfo(width, height);
                return this;
            }

            /**
             * Both counts are checked non-negative in Visible; the runnable passes the same total
             * for both.
             */
            public Builder visible(final int pixelsTotal, final int pixelsVisible) {
                mVisible = new Visible(pixelsTotal, pixelsVisible);
                return this;
            }
        }

        /**
         * Dimension information.
         */
        public static class DisplayInfo {
            private final int mWidth;
            private final int mHeight;

            /**
             * @return Height in pixels
             */
            public int getHeight() {
                return mHeight;
            }

            /**
             * @return Width in pixels
             */
            public int getWidth() {
                return mWidth;
            }

            /**
             * Rejects negative sizes with IllegalArgumentException, so a negative view or metric
             * size stops the event from being built.
             */
            private DisplayInfo(final int width, final int height) {
                Preconditions.checkArgument(width >= 0, "width must be non negative");
                Preconditions.checkArgument(height >= 0, "height must be non negative");
                mWidth = width;
                mHeight = height;
            }
        }

        /**
         * Total and visible pixel counts of the display.
         */
        public static class Visible {
            private final int mPixelsTotal;
            private final int mPixelsVisible;

            /**
             * @return Total available pixels
             */
            public int getPixelsTotal() {
                return mPixelsTotal;
            }

            /**
             * @return Visible pixels
             */
            public int getPixelsVisible() {
                return mPixelsVisible;
            }

            private Visible(final int pixelsTotal, final int pixelsVisible) {
                Preconditions.checkArgument(pixelsTotal >= 0, "pixelsTotal must be non negative");
                Preconditions.checkArgument(pixelsVisible >= 0, "pixelsVisible must be non negative");
                mPixelsTotal = pixelsTotal;
                mPixelsVisible = pixelsVisible;
            }
        }
    }

    @Override
    public void initialize() {
        synchronized (mMutex) {
            // From here each HDMI audio plug broadcast reaches onReceive and queues an event.
            mContext.registerReceiver(this, new IntentFilter(HDMI_AUDIO_PLUG_MEDIA));
            mIsRegistered = true;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields -1, so anything other than exactly 1 counts as disconnected; for
        // example, state 0 sets false.
        mIsConnected = intent.getIntExtra("state", -1) == 1;
        addEventToQueue();
    }

    @Override
    public void produce() {
        // Requests a snapshot without changing the connection flag.
        addEventToQueue();
    }

    private void addEventToQueue() {
        // Measuring and queueing happen on the executor thread, so produce and onReceive return
        // without waiting for the event.
        mDisplayEventExecutor.execute(new EventRunnable());
    }

    /**
     * Task to get details of the playback  and report it
     */
    public class EventRunnable implements Runnable{
        @Override
        public void run() {
            final int sdkInt = Build.VERSION.SDK_INT;
            DisplayMetrics metrics = new DisplayMetrics();
            mDisplayManager.getDisplay(Display.DEFAULT_DISPLAY).getMetrics(metrics);

            // With the flag on, the size comes from getRealDisplayMetrics (window bounds minus
            // insets on API 30+, reflection below that); otherwise it comes from the getMetrics
            // call above.
            DisplayMetricsUtils metricsUtils = mShouldUseRealDisplayMetricsForReporting
                    ? getRealDisplayMetrics()
                    : new DisplayMetricsUtils(metrics.widthPixels, metrics.heightPixels);
            // Example: 1920 x 1080 gives 2,073,600; total and visible both get this value, so
            // visible never differs from total here.
            final int totalPixels = metricsUtils.getWidth() * metricsUtils.getHeight();
            final DisplayMediaEvent.Builder builder = new DisplayMediaEvent.Builder()
                    .connected(mIsConnected)
                    .display(metricsUtils.getWidth(), metricsUtils.getHeight())
                    .visible(totalPixels, totalPixels);

            // Player size falls back in order: the playback view, then the video resolution, then
            // the display size itself.
            View playbackView = null;
            if (mPlaybackDisplayContext.getPlaybackView() != null) {
                playbackView = mPlaybackDisplayContext.getPlaybackView().get();
            }
            if (playbackView != null) {
                // Uses the view's laid-out size in pixels; before layout this is 0 x 0, which then
                // differs from the display and yields Embedded.
                builder.player(playbackView.getWidth(), playbackView.getHeight());
            } else {
                final VideoResolution videoResolution = mPlaybackDisplayContext.getVideoResolution();
                if (videoResolution != null) {
                    builder.player(videoResolution.getWidth(), videoResolution.getHeight());
                } else {
                    //Fallback to display dimensions
                    builder.player(metricsUtils.getWidth(), metricsUtils.getHeight());
                }
            }

            // Always set by one of the branches above, so this is not null.
            final DisplayMediaEvent.DisplayInfo playerDimensions = builder.mPlayer;

            // Example: a 1920 x 1080 display and a 1920 x 800 view give false, so the mode becomes
            // Embedded even outside multi-window.
            final boolean displayEqualPlayer = playerDimensions.mWidth == metricsUtils.getWidth()
                    && playerDimensions.mHeight == metricsUtils.getHeight();
            Activity activity = null;
            if (mPlaybackDisplayContext.getActivity() != null) {
                activity = mPlaybackDisplayContext.getActivity().get();
            }
            // Picture-in-picture is checked first and needs API 26; multi-window needs API 24;
            // with no activity, only the size comparison decides between Embedded and Fullscreen.
            if (activity != null && sdkInt >= Build.VERSION_CODES.O && activity.isInPictureInPictureMode()) {
                builder.mode(DisplayMediaEvent.Mode.PictureInPicture);
            } else if ((activity != null && sdkInt >= Build.VERSION_CODES.N && activity.isInMultiWindowMode())
                    || !displayEqualPlayer) {
                builder.mode(DisplayMediaEvent.Mode.Embedded);
            } else {
                builder.mode(DisplayMediaEvent.Mode.Fullscreen);
            }
            // Events reach the queue in the order their runnables ran on the executor.
            mMediaEventQueue.add(builder.build());
        }

        /**
         * On API 30+ measures the current window as its bounds minus navigation bar and display
         * cutout insets, counted even when hidden; for example, bounds of 1080 x 2400 with a 126
         * px bottom navigation bar give 1080 x 2274. Older versions call Display.getRealMetrics
         * through reflection. If lookup or invocation fails, the exception is logged and 0 x 0 is
         * returned.
         */
        private DisplayMetricsUtils getRealDisplayMetrics() {
            int currentDisplayWidth = 0;
            int currentDisplayHeight = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics currentMetrics = mWindowManager.getCurrentWindowMetrics();
                final Rect bounds = currentMetrics.getBounds();

                final Insets visibleInsets = currentMetrics.getWindowInsets()
                        .getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars()
                                | WindowInsets.Type.displayCutout());
                final int insetsWidth = visibleInsets.right + visibleInsets.left;
                final int insetsHeight = visibleInsets.top + visibleInsets.bottom;

                final Size physicalSize = new Size(bounds.width() - insetsWidth, bounds.height() - insetsHeight);
                currentDisplayWidth = physicalSize.getWidth();
                currentDisplayHeight = physicalSize.getHeight();
            } else {
                final Display display = mDisplayManager.getDisplay(Display.DEFAULT_DISPLAY);
                final DisplayMetrics realMetrics = new DisplayMetrics();
                Method mGetRawH = null;
                try {
                    // A lookup failure is logged and leaves mGetRawH null, so the invoke step is
                    // skipped.
                    mGetRawH = display.getClass().getMethod(PRIVATE_METHOD_GETMETRICS,
                            new Class[] {DisplayMetrics.class});
                } catch (final NoSuchMethodException | SecurityException e) {
                    DLog.exceptionf(e, "Could not get %s method using reflection", PRIVATE_METHOD_GETMETRICS);
                }
    
                if (mGetRawH != null) {
                    try {
                        mGetRawH.invoke(display, (Object) realMetrics);
                        currentDisplayWidth = realMetrics.widthPixels;
                        currentDisplayHeight = realMetrics.heightPixels;
                    } catch (final IllegalArgumentException | IllegalAccessException
                            | InvocationTargetException e) {
                        DLog.exceptionf(e, "Could not invoke %s method using reflection", PRIVATE_METHOD_GETMETRICS);
                    }
                }
            }
            return new DisplayMetricsUtils(currentDisplayWidth, currentDisplayHeight);
        }
    }

    @Override
    public void terminate() {
        // Clears the flag even when unregistering throws, so a second terminate does nothing.
        synchronized (mMutex) {
            if (mIsRegistered) {
                try {
                    mContext.unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    DLog.exceptionf(e, "Broadcast recevier failed to de-register: %s", getClass().getSimpleName());
                }
                mIsRegistered = false;
            }
        }
    }

    /**
     * Constructs a new {@link AloysiusDisplayReporter} and keeps references to the given objects.
     *
     * @param mediaEventQueue Queue to report events to.
     * @param context The application context.
     */
    public AloysiusDisplayReporter(MediaEventQueue mediaEventQueue, final Context context) {
        Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mMediaEventQueue = mediaEventQueue;
        Preconditions.checkNotNull(context, "context");
        mContext = context;
        mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        mPlaybackDisplayContext = PlaybackDisplayContext.getInstance();
        // Executor configured with a pool size of one and a core thread that may expire after 500
        // ms idle, so display events are measured one at a time.
        final ExecutorBuilder executorBuilder = ExecutorBuilder.newBuilderFor(this);
        executorBuilder.withFixedThreadPoolSize(1);
        executorBuilder.mCoreThreadExpiryTime = 500L;
        executorBuilder.mCoreThreadExpiryTimeUnit = TimeUnit.MILLISECONDS;
        executorBuilder.mAllowCoreThreadExpiry = true;
        mDisplayEventExecutor = executorBuilder.build();
        // The real-metrics choice is read once here; later config changes don't affect this
        // instance.
        mShouldUseRealDisplayMetricsForReporting = AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG
                .mShouldUseRealDisplayMetricsForReporting
                .getValue();
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Same setup, but the caller supplies the executor and the real-metrics choice instead of
     * having this class build one and read the config.
     */
    public AloysiusDisplayReporter(MediaEventQueue mediaEventQueue,
                                                final Context context,
                                                final ExecutorService displayEventExecutor,
                                                final boolean useRealDisplayMetricsForReporting) {

        Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mMediaEventQueue = mediaEventQueue;
        Preconditions.checkNotNull(context, "context");
        mContext = context;
        Preconditions.checkNotNull(displayEventExecutor, "displayEventExecutor");
        mDisplayEventExecutor = displayEventExecutor;
        mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        mPlaybackDisplayContext = PlaybackDisplayContext.getInstance();
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mShouldUseRealDisplayMetricsForReporting = useRealDisplayMetricsForReporting;
    }

    /**
     * Device display dimensions.
     */
    public static class DisplayMetricsUtils {
        private final int mWidth;
        private final int mHeight;

        /**
         * No range check here; DisplayInfo checks the values when they reach the builder.
         */
        public DisplayMetricsUtils(final int width, final int height) {
            mWidth = width;
            mHeight = height;
        }

        /**
         * @return Height in pixels
         */
        public int getHeight() {
            return mHeight;
        }

        /**
         * @return Width in pixels
         */
        public int getWidth() {
            return mWidth;
        }
    }
}
