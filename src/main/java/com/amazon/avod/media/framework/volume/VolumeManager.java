/*
 * Reads and sets the music-stream volume through the system AudioManager and, between
 * startListening and stopListening, relays volume-change and ringer-mode broadcasts to one weakly
 * held listener as old and new levels. mVolumeMutex guards the registration flag, the listener
 * reference and mLastVolume, which the receiver callback and both start and stop touch.
 */
package com.amazon.avod.media.framework.volume;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.amazon.avod.util.DLog;

import java.lang.ref.WeakReference;

public class VolumeManager {
    public final Context mContext;
    public final AudioManager mAudioManager;

    public boolean mInitialized;

    public final BroadcastReceiver mVolumeChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null) {
                intent.getAction();
            }
            final boolean tracingEnabled = DLog.sTracingEnabled;

            // Reports mLastVolume as the old level and then stores the newly read one, so each
            // call gives the change since the previous callback; if the listener has been
            // collected, nothing is reported and mLastVolume stays as it was.
            synchronized (mVolumeMutex) {
                final VolumeChangeListener listener = mVolumeChangeListener.get();
                if (listener != null) {
                    final int newVolume = getCurrentVolume();
                    listener.onVolumeChange(mLastVolume, newVolume);
                    mLastVolume = newVolume;
                }
            }
        }
    };

    public VolumeManager(final Context context) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        mContext = context;
        mAudioManager = audioManager;
    }

    public int getCurrentVolume() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaximumVolume() {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMinimumVolume() {
        return 0;
    }

    public void setVolume(final int volume) {
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public final Object mVolumeMutex = new Object();

    public int mLastVolume;

    // Store a WeakReference to the listener so that a strong reference to the listener is not
    // leaked for the lifetime of the app
    public WeakReference<VolumeChangeListener> mVolumeChangeListener = new WeakReference<>(null);

    public void startListening(final VolumeChangeListener volumeChangeListener) {
        synchronized (mVolumeMutex) {
            // A repeat call while registered returns here without swapping in the new listener;
            // stopListening must come first to change it.
            if (mInitialized) {
                return;
            }
            mVolumeChangeListener = new WeakReference<>(volumeChangeListener);

            // Seeds the baseline so the first callback has a real old level to report.
            mLastVolume = getCurrentVolume();

            final IntentFilter filter = new IntentFilter();
            filter.addAction("android.media.VOLUME_CHANGED_ACTION");
            filter.addAction("android.media.RINGER_MODE_CHANGED");
            mContext.registerReceiver(mVolumeChangedReceiver, filter);
            mInitialized = true;
        }
    }

    public void stopListening() {
        synchronized (mVolumeMutex) {
            mInitialized = false;
            // Android throws IllegalArgumentException when the receiver is not registered, so this
            // should only follow a successful startListening.
            mContext.unregisterReceiver(mVolumeChangedReceiver);
            mVolumeChangeListener = new WeakReference<>(null);
        }
    }
}
