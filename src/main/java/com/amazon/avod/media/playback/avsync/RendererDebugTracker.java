package com.amazon.avod.media.playback.avsync;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.threading.ExecutorBuilder;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * This class collects renderer debug information concerning different issues with AV sync.
 */
public class RendererDebugTracker {

    /**
     * Executor Service which executes the tracking tasks off the calling thread
     */
    public final ExecutorService mExecutorService;

    /**
     * This data structure holds every type of Media Renderer Debug Information.
     * Every Key is of RendererDebugInformationType and the value is set of debug info
     * related to a particular key
     */
    public final Map<String, Set<String>> mDebugInformation;
    public final TimeSpan mAVSyncThreshold;
    public Long mAudioSamplePTSInUs;
    public Long mVideoSamplePTSInUs;



    public RendererDebugTracker() {

        /**
         * Every Key is of RendererDebugInformationType and the value is set of debug info
         * related to a particular key
         */
        this.mDebugInformation = Preconditions.checkNotNull(new HashMap<String, Set<String>>(), "debugInformation");
        this.mAVSyncThreshold = Preconditions.checkNotNull(MediaDefaultConfiguration.INSTANCE.mAVSyncThreshold.getValue(), "avSyncThreshold");

        /**
         * Maximum number of threads is 1
         */
        ExecutorBuilder builder = ExecutorBuilder.newBuilderFor(RendererDebugTracker.class);
        // One thread runs every queued task in order. That ordering keeps the unsynchronized
        // HashMap and the PTS reset consistent.
        builder.withFixedThreadPoolSize(1); // Fixed Thread Pool of size 1
        // The idle thread may exit after 100 ms and is recreated when work is queued.
        builder.allowCoreThreadExpiry(100, TimeUnit.MILLISECONDS);
        ThreadPoolExecutor executor = builder.build();
        this.mExecutorService = Preconditions.checkNotNull(executor, "mExecutorService");
    }

    /**
     * Returns the collected Debug information as a JSON string and clears it
     */
    public static class GetRendererDebugTrackerInfo implements Callable {

        /**
         * This data structure holds every type of Media Renderer Debug Information.
         * Every Key is of RendererDebugInformationType and the value is set of debug info
         * related to a particular key
         */
        public final Map<String, Set<String>> mDebugInformation;

        /**
         * @param debugInformation
         */
        public GetRendererDebugTrackerInfo(final Map<String, Set<String>> debugInformation) {
            this.mDebugInformation = Preconditions.checkNotNull(debugInformation, "debugInformation");
        }

        /**
         * Gets the Debug Information being stored in the Tracker
         * @return send debug in JSON string
         * @throws Exception
         */
        @Override
        public Object call() throws Exception {
            String debugInfoInJson = "";
            // An empty map returns an empty string and clears nothing. Otherwise the map is
            // emptied after serialization.
            if(mDebugInformation.size() > 0) {
                debugInfoInJson = mDebugInformation != null ? (new JSONObject(mDebugInformation)).toString() : null;
                /**
                 * Once it is consumed, clearing the debugInformation Map which is being passed from
                 * the Tracker
                 */
                mDebugInformation.clear();
            }
            return debugInfoInJson;
        }
    }

    /**
     * Updates AV Sample PTS to Audio and Video Sample PTS and then it checks for AV Mismatch
     * and pushes the data into debug store if there is a mismatch.
     */
    class SamplePtsUpdateTask implements  Runnable {
        private final boolean mIsAudioPts;
        private final long mSamplePtsInUs;
        private final RendererDebugTracker mTracker;

        public SamplePtsUpdateTask(final RendererDebugTracker tracker, final boolean isAudioPts, final long samplePtsInUs) {
            mTracker = tracker;
            this.mIsAudioPts = isAudioPts;
            this.mSamplePtsInUs = samplePtsInUs;
        }

        @Override
        public void run() {
            if(mIsAudioPts) {
                mTracker.mAudioSamplePTSInUs = mSamplePtsInUs;
            } else {
                mTracker.mVideoSamplePTSInUs = mSamplePtsInUs;
            }

            // A comparison happens only while both an audio and a video PTS are held.
            if(mTracker.mAudioSamplePTSInUs != null && mTracker.mVideoSamplePTSInUs != null) {
                // A mismatch needs the gap to strictly exceed the threshold. Example: with a
                // threshold of 40,000 us, audio 1,000,000 and video 1,050,000 differ by 50,000,
                // recorded as APTSUs:1000000, VPTSUs:1050000.
                if(mTracker.mAVSyncThreshold.getTotalMicroseconds() < Math.abs(mTracker.mAudioSamplePTSInUs - mTracker.mVideoSamplePTSInUs)) {
                    final String debugInfoType = RendererDebugInformationType.AVPTSMisMatch.name();
                    // The message is built here, so later changes to the PTS fields do not alter
                    // what is recorded.
                    final String debugInformation = String.format("APTSUs:%d, VPTSUs:%d", mTracker.mAudioSamplePTSInUs, mTracker.mVideoSamplePTSInUs);
                    Preconditions.checkNotNull(debugInfoType, "debugInfoType");
                    Preconditions.checkNotNull(debugInformation, "debugInformation");
                    mTracker.mExecutorService.execute(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Set<String> debugEventList;

                                    // A set is created for a type on first use. Identical entries
                                    // are stored once.
                                    if(!mTracker.mDebugInformation.containsKey(debugInfoType)) {
                                        debugEventList = new HashSet<>();
                                    } else {
                                        debugEventList = mTracker.mDebugInformation.get(debugInfoType);
                                    }
                                    debugEventList.add(debugInformation);
                                    mTracker.mDebugInformation.put(debugInfoType, debugEventList);
                                }
                            });
                }
                // Both fields are cleared after every compared pair, so each check needs a fresh
                // audio and video PTS. This task is queued after the mismatch record, so it runs
                // after it.
                mTracker.mExecutorService.execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                mTracker.mAudioSamplePTSInUs = null;
                                mTracker.mVideoSamplePTSInUs = null;
                            }
                        });
            }
        }
    }
}
