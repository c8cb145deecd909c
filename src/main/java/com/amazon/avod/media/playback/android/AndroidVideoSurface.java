package com.amazon.avod.media.playback.android;

import android.content.Context;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.amazon.avod.media.framework.platform.Handlers;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.amazon.avod.settings.StreamingConnectionSetting;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.upscaler.UpscalerUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import com.amazon.avod.media.playback.util.VideoRegion;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides a surface upon which video is rendered.
 */
public class AndroidVideoSurface {
  /**
   * The application's surface upon which the player is drawn.
   */
  @Nullable
  public SurfaceView mSurfaceView;
  /**
   * The ViewGroup that will contain {@link #mSurfaceView}.
   */
  @Nullable
  public ViewGroup mViewGroup;
  /** The listener that will be notified of the surface creation. */
  @Nullable
  public CreationListener mCreationListener;
  /** The owned thread handler used to post UI tasks. */
  @Nonnull
  public final Handler mUIHandler;
  /** The Context provided. */
  public final Context mContext;
  public final boolean mIsPlaybackSurfaceParentLayoutBlack;
  public final boolean mIsSecurePlaybackSurfaceEnabled;
  /** If we get the request to create the surface, is it intended to be a media overlay. */
  public boolean mIsMediaOverlay;

  public boolean mIsSuperResolutionUpscalerEnabled;

  /**
   * Chosen once in the constructor from the immersive-mode setting, and used only when no override
   * is given.
   */
  public final int mSurfaceViewSystemUIFlags;

  /**
   * Mutex for #mSurfaceView and #mViewGroup
   */
  public final Object mMutex = new Object();

  /**
   * -1 means "no override"; createAsync stores whatever the caller passes.
   */
  public int mSystemUIFlagsOverride = -1;

  /**
   * Set by SetVideoRegionRunnable after it applies an explicit size and margins. setDimensions
   * clears it and restores centred wrap-content layout.
   */
  public boolean mCustomLayoutParamsApplied = false;

  /**
   * Monitor this member via mMutex
   */
  public boolean mDestroyCalled = false;

  /**
   * Runs on the UI handler. Removing the view before nulling mViewGroup keeps the parent from
   * holding a detached reference. Once both fields are null, running it again does nothing, so
   * repeated destroy() calls are harmless.
   */
  public final Runnable mDestroyRunnable = new Runnable() {
    @Override
    public void run() {
      DLog.logf("AndroidVideoSurface destroy");
      synchronized (mMutex) {
        if (mViewGroup != null && mSurfaceView != null) {
          mViewGroup.removeView(mSurfaceView);
          mViewGroup.invalidate();
        }
        mViewGroup = null;
        if (mSurfaceView != null
            && mSurfaceView.getHolder() != null
            && mSurfaceView.getHolder().getSurface() != null) {
          // The surface is released before the callback is removed, so a surfaceDestroyed
          // triggered by the release may still reach the listener.
          mSurfaceView.getHolder().getSurface().release();
          mSurfaceView.getHolder().removeCallback(mSurfaceCallback);
        }
        mSurfaceView = null;
      }
    }
  };

  /**
   * This dereferences mViewGroup without a null check, so createAsync must assign it before
   * posting. mSurfaceView is assigned only at the end, so readers holding mMutex never see a
   * half-configured view.
   */
  public final Runnable mCreateSurfaceRunnable = new Runnable() {
    @Override
    public void run() {
      synchronized (mMutex) {
        DLog.logf("AndroidVideoSurface create");
        SurfaceView surfaceView;
        if (mIsSuperResolutionUpscalerEnabled) {
          final Stopwatch stopwatch = Stopwatch.createStarted(Tickers.ANDROID_TICKER);
          surfaceView = UpscalerUtils.getInstance().createUpscalerSurfaceView(mViewGroup.getContext());
          DLog.logf("UpscalerSurfaceView %s create took %s ms", surfaceView, stopwatch.elapsed(TimeUnit.MILLISECONDS));
        } else {
          surfaceView = new AmazonSurfaceView(mViewGroup.getContext());
        }

        if (mIsMediaOverlay) {
          surfaceView.setZOrderMediaOverlay(true);
        }

        if (mIsSecurePlaybackSurfaceEnabled) {
          final DisplayManager displayMgr =
              (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
          // If the service or display is missing, the surface is not marked secure.
          final Display display = displayMgr != null ? displayMgr.getDisplay(Display.DEFAULT_DISPLAY) : null;
          final boolean isSecure = (display != null) && ((display.getFlags() & Display.FLAG_SECURE)
              == Display.FLAG_SECURE);

          if (isSecure) {
            surfaceView.setSecure(true);
          }
        }

        // The callback is registered before addView, because attaching the view is what leads to
        // surfaceCreated.
        surfaceView.getHolder().addCallback(mSurfaceCallback);

        final ViewGroup.LayoutParams params;
        if (mViewGroup instanceof RelativeLayout) {
          final RelativeLayout.LayoutParams relativeparams =
              new RelativeLayout.LayoutParams(
                  RelativeLayout.LayoutParams.WRAP_CONTENT,
                  RelativeLayout.LayoutParams.WRAP_CONTENT);
          relativeparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
          relativeparams.addRule(RelativeLayout.CENTER_VERTICAL);
          params = relativeparams;
        } else {
          DLog.warnf("AndroidVideoSurface detected non-RelativeLayout overlayView, this may result in"
              + " video not being centered. To fix this set LayoutParams for all child Views in your"
              + " hierarchy.");
          params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Index 0 places the surface behind every existing child of the parent.
        mViewGroup.addView(surfaceView, 0, params);
        if (mIsPlaybackSurfaceParentLayoutBlack) {
          mViewGroup.setBackgroundColor(Color.BLACK);
        }

        // Set system UI flag override (if provided)
        if (mSystemUIFlagsOverride != -1) {
          // Any value other than -1 replaces the constructor-derived flags entirely; the two sets
          // are not combined.
          surfaceView.setSystemUiVisibility(mSystemUIFlagsOverride);
        } else {
          surfaceView.setSystemUiVisibility(mSurfaceViewSystemUIFlags);
        }

        // Set view reference. View has officially been created.
        mSurfaceView = surfaceView;
      }
    }
  };

  /**
   * Forwards surface lifecycle events to the {@link CreationListener}.
   */
  public final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width,
        final int height) {
      DLog.logf("AndroidVideoSurface surface %s size changed: width=%d height=%d", holder, width,
          height);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
      DLog.logf("AndroidVideoSurface surface created %s", holder);
      // The listener is read without mMutex; these callbacks arrive on the UI thread.
      if (mCreationListener != null) {
        mCreationListener.onCreated(holder);
      }
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
      DLog.logf("AndroidVideoSurface surface destroyed %s", holder);
      if (mCreationListener != null) {
        mCreationListener.onDestroyed(holder);
      }
    }
  };

  /**
   * Config values are read once here, so later config changes do not affect this instance.
   */
  public AndroidVideoSurface(@Nonnull final Context context) {
    final Handler uiHandler = Handlers.UIHandlerHolder.INSTANCE;
    final StreamingConnectionSetting fallbackSetting = PlaybackConfig.STREAMING_CONNECTION_SETTING_FALLBACK;
    final PlaybackConfig playbackConfig = PlaybackConfig.SingletonHolder.INSTANCE;
    final boolean isPlaybackSurfaceParentLayoutBlack =
        playbackConfig.mIsPlaybackBackgroundBlack.getValue().booleanValue();
    final boolean isImmersiveModeEnabled =
        playbackConfig.mIsImmersiveModeEnabled.getValue().booleanValue();
    final boolean isSecurePlaybackSurfaceEnabled =
        playbackConfig.mIsSecurePlaybackSurfaceEnabled.getValue().booleanValue();

    mUIHandler = uiHandler;
    mContext = Preconditions.checkNotNull(context, "context");
    mIsPlaybackSurfaceParentLayoutBlack = isPlaybackSurfaceParentLayoutBlack;
    mIsSecurePlaybackSurfaceEnabled = isSecurePlaybackSurfaceEnabled;

    if (isImmersiveModeEnabled) {
      mSurfaceViewSystemUIFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
          View.SYSTEM_UI_FLAG_FULLSCREEN |
          View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    } else {
      mSurfaceViewSystemUIFlags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    }
  }

  /**
   * Create a video surface inside the provided ViewGroup, behind its existing children.
   *
   * Dispatches the creation request to the UI thread. When the surface is created, the {@link
   * CreationListener} passed will be notified.
   */
  public void createAsync(@Nonnull final ViewGroup parentRelativeLayout,
                          @Nonnull final CreationListener creationListener,
                          final boolean isMediaOverlay,
                          final int systemUIFlagsOverride) {
    createAsync(parentRelativeLayout, creationListener, isMediaOverlay, systemUIFlagsOverride, false);
  }

    /**
     * Create a video surface inside the provided ViewGroup, behind its existing children.
     *
     * Dispatches the creation request to the UI thread. When the surface is created, the
     * {@link CreationListener} passed will be notified.
     */
  public void createAsync(@Nonnull final ViewGroup parentRelativeLayout,
                          @Nonnull final CreationListener creationListener,
                          final boolean isMediaOverlay,
                          final int systemUIFlagsOverride,
                          final boolean isSuperResolutionUpscalerEnabled) {
    Preconditions.checkNotNull(creationListener, "creationListener");
    mCreationListener = creationListener;
    // The listener is stored before the parent is checked, so a null parent throws with the new
    // listener already in place.
    Preconditions.checkNotNull(parentRelativeLayout, "parentRelativeLayout");
    mViewGroup = parentRelativeLayout;
    mIsMediaOverlay = isMediaOverlay;
    mSystemUIFlagsOverride = systemUIFlagsOverride;
    mIsSuperResolutionUpscalerEnabled = isSuperResolutionUpscalerEnabled;
    // The fields above are written on the calling thread. Posting afterwards lets the runnable see
    // them when it runs on the UI thread.
    mUIHandler.post(mCreateSurfaceRunnable);
  }

  /**
   * Destroy the underlying surface. It is safe to call this repeatedly because we check to see if
   * the view reference is valid before attempting to remove the view.
   */
  public void destroy() {
    synchronized (mMutex) {
      // Set at once under the mutex, so getSurfaceView returns null even before the UI thread has
      // removed the view. Nothing shown resets it.
      mDestroyCalled = true;
    }

    // Posted after any earlier create request, so on the same handler it runs after that creation.
    mUIHandler.post(mDestroyRunnable);
  }

  /**
   * Get a reference to the SurfaceView created
   */
  @Nullable
  public SurfaceView getSurfaceView() {
    synchronized (mMutex) {
      return mDestroyCalled ? null: mSurfaceView;
    }
  }

  /**
   * This is a no-op when no surface exists yet or after destroy has run. The view must implement
   * FixedDimensionView, or the cast throws ClassCastException.
   */
  public void setDimensions(final int width, final int height) {
    mUIHandler.post(new Runnable() {
      @Override
      public void run() {
        synchronized (mMutex) {
          if (mSurfaceView == null || mSurfaceView.getHolder() == null) {
            return;
          }
          DLog.logf("AndroidVideoSurface setDimensions width=%d height=%d", width, height);

          // Drops the explicit region size and margins so the new fixed dimensions are centred
          // again.
          if (mCustomLayoutParamsApplied) {
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            mSurfaceView.setLayoutParams(params);
            mCustomLayoutParamsApplied = false;
          }

          ((FixedDimensionView) mSurfaceView).setFixedDimensions(width, height);
        }
      }
    });
  }

  /**
   * Places the surface at the region's size and margins, on the UI thread.
   */
  public void setAbsoluteDimensions(@Nonnull final VideoRegion videoRegion) {
    mUIHandler.post(new SetVideoRegionRunnable(this, videoRegion));
  }

  /**
   * Listener for callbacks relating to surface events.
   */
  public interface CreationListener {
    /**
     * Callback for when the surface has been created.
     */
    void onCreated(SurfaceHolder holder);

    /**
     * Callback for when the surface has been destroyed.
     */
    void onDestroyed(SurfaceHolder holder);
  }
}
