package com.amazon.avod.upscaler;

import android.content.Context;
import android.view.SurfaceView;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

/**
 * Singleton class containing a collection of utilities to manage Fovea upscaler.
 */
public class UpscalerUtils {
    /**
     * The holder class is loaded on first call, and the JVM makes that one-time creation thread
     * safe.
     */
    public static UpscalerUtils getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Singleton Holder.
     */
    public static final class SingletonHolder {
        private static final UpscalerUtils INSTANCE = new UpscalerUtils();

        private SingletonHolder() {
        }
    }

    private boolean mInitializeAttempted;
    private Throwable mInitializeException;
    private final Object mMutex = new Object();
    private Upscaler mUpscaler;

    private UpscalerUtils() {
        mInitializeAttempted = false;
    }

    /**
     * Only the first call builds the upscaler, and later calls ignore their context. The finally
     * sets the flag even on failure, so a failed attempt is never retried and mUpscaler stays
     * null.
     */
    private void initializeUpscaler(final Context context) {
        synchronized (mMutex) {
            if (mInitializeAttempted) {
                return;
            }

            try {
                mUpscaler = new FoveaUpscaler(context);
            } catch (final Exception e) {
                DLog.errorf("Failed to initialize fovea upscaler with %s", e);
                mInitializeException = e;
            } catch (final UnsatisfiedLinkError e) {
                DLog.errorf("Failed to initialize fovea upscaler with %s", e);
                mInitializeException = e;
            } catch (final NoClassDefFoundError e) {
                DLog.errorf("Failed to initialize fovea upscaler with %s", e);
                mInitializeException = e;
            } finally {
                mInitializeAttempted = true;
            }
        }
    }

    /**
     * Helper method to instantiate a SurfaceView that is compatible with Upscaler.
     *
     * @param context Context
     * @return new view with upscaler functionality
     */
    public SurfaceView createUpscalerSurfaceView(final Context context) {
        Preconditions.checkNotNull(context, "context");
        return new UpscalerSurfaceView(context);
    }

    /**
     * @return the exception encountered during Upscaler initialization if any
     */
    public Throwable getInitializeException() {
        // Null if initialization has not been attempted or succeeded.
        return mInitializeException;
    }

    /**
     * Get an instance of upscaler if one is available otherwise null is returned.
     *
     * @param context Context
     * @return an Upscaler instance if one was created, null otherwise
     */
    public Upscaler getUpscalerInstance(final Context context) {
        Preconditions.checkNotNull(context, "context");
        initializeUpscaler(context);
        // Null when initialization failed.
        return mUpscaler;
    }
}
