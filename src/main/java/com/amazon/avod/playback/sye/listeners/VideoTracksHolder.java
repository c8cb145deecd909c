package com.amazon.avod.playback.sye.listeners;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.playerListeners.IVideoTrackListener;
import com.valvovik.sye.syeClient.video.ISyeVideoTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the video tracks reported by the SYE player, sorted by bitrate, together with the aspect ratio
 * and the codec four-character code of the first reported track.
 */
public class VideoTracksHolder implements IVideoTrackListener {

    // The value of -1 indicates ISyeVideoTrack API didn't return aspect ratio.
    public float mAspectRatio = -1.0f;

    // Default value meaning the codec is unknown.
    public String mVideoCodecFourCc = "unkn";

    /**
     * Null until the first non-empty track list arrives. After that it is replaced with a new
     * list, lowest bitrate first, on each such call.
     */
    public List<ISyeVideoTrack> mSortedVideoTracks;

    /**
     * Guards all three fields. A reader may still see fields written by different onVideoTracks
     * calls if it reads them through separate getter calls.
     */
    public final Object mMutex = new Object();

    public float getAspectRatio() {
        synchronized(mMutex) { return mAspectRatio; }
    }

    public String getCodecFourCc() {
        synchronized(mMutex) { return mVideoCodecFourCc; }
    }

    public List<ISyeVideoTrack> getSortedVideoTracks() {
        synchronized(mMutex) { return mSortedVideoTracks; }
    }

    @Override
    public void onVideoTrackChange(final ISyeVideoTrack oldTrack, final ISyeVideoTrack newTrack) {
        synchronized(mMutex) {
            // Nothing to do on a track change.
        }
    }

    @Override
    public void onVideoTracks(final List<ISyeVideoTrack> syeVideoTrackList) {
        Preconditions.checkNotNull(syeVideoTrackList, "syeVideoTrackList");

        // An empty list keeps the aspect ratio, codec and track list from the previous call.
        if (syeVideoTrackList.isEmpty()) {
            DLog.warnf("syeVideoTrackList is empty. Ignore the call");
            return;
        }

        synchronized (mMutex) {
            // Aspect ratio and codec come from the first track in the order reported, not the
            // lowest-bitrate one.
            final ISyeVideoTrack track = syeVideoTrackList.get(0);
            final int height = track.getHeight();
            final int width = track.getWidth();

            //ISyeVideoTrack sometimes may return zero values for height and width.
            //Protecting ourselves from zero division error
            if (height == 0) {
                mAspectRatio = -1.0f;
            } else {
                // For example, 1920x1080 gives about 1.78.
                mAspectRatio = (float)width / height;
            }

            // Without a usable MIME type the default "unkn" is kept.
            if (track.getMimeType() != null && track.getMimeType().length() >= 4) {
                // Keeps only the first four characters of the MIME type.
                mVideoCodecFourCc = track.getMimeType().substring(0, 4);

                DLog.logf("Sye VideoCodecFourCc %s", mVideoCodecFourCc);
            }

            // Copied so that sorting does not reorder the caller's list.
            mSortedVideoTracks = new ArrayList<>(syeVideoTrackList);

            Collections.sort(mSortedVideoTracks, (o1, o2) -> (o1.getBitrate() - o2.getBitrate()));
        }
    }
}
