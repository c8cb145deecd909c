/*
 * Forwards a heuristics engine's queries to per-stream callback objects and ties the engine's run
 * state to a composite download task. Each per-stream query looks up a delegate by stream index in
 * mCompositeFragmentDownloader. An unknown index logs a warning and returns a sentinel instead: -1
 * for most counts and indexes, 0 for buffer sizes and durations, -2 for startDownload and false
 * for cancelDownload. Queries with no stream index go to mFirstCallbacks. Both fields are assigned
 * from outside the constructor and must be set before the engine calls in. start resumes the
 * engine after the task starts, and cancel stops the engine before the task is cancelled.
 */
package com.amazon.avod.content.dash.quality.heuristic;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.downloading.CompositeDownloadTask;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class CompositeHeuristicsCallbacks extends CompositeDownloadTask implements HeuristicsCallbacks {
    public final Heuristics mHeuristics;
    /**
     * Maps a stream index to the callbacks serving that stream. The constructor never sets it, and
     * the per-stream methods use it without a null check, so it has to be assigned before any of
     * them run.
     */
    public ImmutableMap<Integer, HeuristicsCallbacks> mCompositeFragmentDownloader;
    /**
     * Serves the stream-independent calls; while it is null those calls only log a warning.
     */
    public HeuristicsCallbacks mFirstCallbacks = null;

    public CompositeHeuristicsCallbacks(Heuristics heuristics) {
        Preconditions.checkNotNull(heuristics, "heuristics");
        this.mHeuristics = heuristics;
    }

    @Override // com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks
    public void overridePlaybackConfigsCallback(Map<String, String> overridePlaybackConfigs) {
        // Without callbacks the override map is dropped after the warning and is not applied
        // anywhere.
        if (this.mFirstCallbacks == null) {
            DLog.warnf("No callback found. Callbacks might not be initialized");
        } else {
            this.mFirstCallbacks.overridePlaybackConfigsCallback(overridePlaybackConfigs);
        }
    }

    @Override // com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks
    public int averageBandwidthBps() {
        if (this.mFirstCallbacks == null) {
            DLog.warnf("No callback found. Callbacks might not be initialized");
            // -1 stands for an unknown bandwidth when no callbacks are available to ask.
            return -1;
        }
        return this.mFirstCallbacks.averageBandwidthBps();
    }

    @Override // com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks
    public int fragmentCount(int streamIndex) {
        // The index is boxed to match the map's Integer keys. Every per-stream method below
        // repeats this same lookup, warning and sentinel pattern, and differs only in the value it
        // returns for a missing stream.
        HeuristicsCallbacks uniqueDownloader = this.mCompositeFragmentDownloader.get(Integer.valueOf(streamIndex));
        if (uniqueDownloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", Integer.valueOf(streamIndex));
            return -1;
        }
        return uniqueDownloader.fragmentCount(streamIndex);
    }

    @Override // com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks
    public int streamType(int streamIndex) {
        HeuristicsCallbacks uniqueDownloader = this.mCompositeFragmentDownloader.get(Integer.valueOf(streamIndex));
        if (uniqueDownloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", Integer.valueOf(streamIndex));
            return -1;
        }
        return uniqueDownloader.streamType(streamIndex);
    }

    @Override // com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks
    public int fragmentQualityCount(int streamIndex, int fragmentIndex) {
        HeuristicsCallbacks uniqueDownloader = this.mCompositeFragmentDownloader.get(Integer.valueOf(streamIndex));
        if (uniqueDownloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", Integer.valueOf(streamIndex));
            return -1;
        }
        return uniqueDownloader.fragmentQualityCount(streamIndex, fragmentIndex);
    }

    @Override // com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks
    public long fragmentStartTime(int streamIndex, int fragmentIndex) {
        HeuristicsCallbacks uniqueDownloader = this.mCompositeFragmentDownloader.get(Integer.valueOf(streamIndex));
        if (uniqueDownloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", Integer.valueOf(streamIndex));
            return -1;
        }
        return uniqueDownloader.fragmentStartTime(streamIndex, fragmentIndex);
    }

    @Override // com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks
    public long fragmentDurationTime(int streamIndex, int fragmentIndex) {
        HeuristicsCallbacks uniqueDownloader = this.mCompositeFragmentDownloader.get(Integer.valueOf(streamIndex));
        if (uniqueDownloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", Integer.valueOf(streamIndex));
            return -1;
        }
        return uniqueDownloader.fragmentDurationTime(streamIndex, fragmentIndex);
    }

    @Override // com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks
    public long fragmentSize(int streamIndex, int fragmentIndex, int qualityIndex) {
        HeuristicsCallbacks uniqueDownloader = this.mCompositeFragmentDownloader.get(Integer.valueOf(streamIndex));
        if (uniqueDownloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", Integer.valueOf(streamIndex));
            return -1;
        }
        return uniqueDownloader.fragmentSize(streamIndex, fragmentIndex, qualityIndex);
    }

    @Override // com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks
    public int fragmentBitrate(int streamIndex, int fragmentIndex, int qualityIndex) {
        HeuristicsCallbacks uniqueDownloader = this.mCompositeFragmentDownloader.get(Integer.valueOf(streamIndex));
        if (uniqueDownloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", Integer.valueOf(streamIndex));
            return -1;
        }
        return uniqueDownloader.fragmentBitrate(streamIndex, fragmentIndex, qualityIndex);
    }

    @Override // com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks
    public long availableBufferSize(int streamIndex) {
        HeuristicsCallbacks uniqueDownloader = this.mCompositeFragmentDownloader.get(Integer.valueOf(streamIndex));
        if (uniqueDownloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", Integer.valueOf(streamIndex));
            // A missing stream reports 0 here rather than -1, so it is treated as having no buffer
            // space instead of an error code.
            return 0;
        }
        return uniqueDownloader.availableBufferSize(streamIndex);
    }

    @Override // com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks
    public long bufferedDuration(int streamIndex) {
        HeuristicsCallbacks uniqueDownloader = this.mCompositeFragmentDownloader.get(Integer.valueOf(streamIndex));
        if (uniqueDownloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", Integer.valueOf(streamIndex));
            return 0;
        }
        // As with availableBufferSize, a missing stream reports zero buffered duration.
        return uniqueDownloader.bufferedDuration(streamIndex);
    }

    @Override // com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks
    public int streamBehavior(int streamIndex) {
        HeuristicsCallbacks uniqueDownloader = this.mCompositeFragmentDownloader.get(Integer.valueOf(streamIndex));
        if (uniqueDownloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", Integer.valueOf(streamIndex));
            return -1;
        }
        return uniqueDownloader.streamBehavior(streamIndex);
    }

    @Override // com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks
    public int consumptionHead(int streamIndex) {
        HeuristicsCallbacks uniqueDownloader = this.mCompositeFragmentDownloader.get(Integer.valueOf(streamIndex));
        if (uniqueDownloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", Integer.valueOf(streamIndex));
            return -1;
        }
        return uniqueDownloader.consumptionHead(streamIndex);
    }

    @Override // com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks
    public int missingFragment(int streamIndex, int qualityIndex) {
        HeuristicsCallbacks uniqueDownloader = this.mCompositeFragmentDownloader.get(Integer.valueOf(streamIndex));
        if (uniqueDownloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", Integer.valueOf(streamIndex));
            return -1;
        }
        return uniqueDownloader.missingFragment(streamIndex, qualityIndex);
    }

    @Override // com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks
    public long startDownload(int streamIndex, int fragmentIndex, int qualityIndex, long downloadedBytes, long downloadDuration, FragmentType fragmentType) {
        HeuristicsCallbacks uniqueDownloader = this.mCompositeFragmentDownloader.get(Integer.valueOf(streamIndex));
        if (uniqueDownloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", Integer.valueOf(streamIndex));
            // This method uses -2 rather than the -1 returned by the other numeric lookups, so a
            // missing stream produces a different value here.
            return -2;
        }
        return uniqueDownloader.startDownload(streamIndex, fragmentIndex, qualityIndex, downloadedBytes, downloadDuration, fragmentType);
    }

    @Override // com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks
    public boolean cancelDownload(int streamIndex, int fragmentIndex, long bytesCumulative) {
        HeuristicsCallbacks uniqueDownloader = this.mCompositeFragmentDownloader.get(Integer.valueOf(streamIndex));
        if (uniqueDownloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", Integer.valueOf(streamIndex));
            // A missing stream reports that nothing was cancelled.
            return false;
        }
        return uniqueDownloader.cancelDownload(streamIndex, fragmentIndex, bytesCumulative);
    }

    @Override // com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks
    public long maxAvailableBufferDuration(int streamIndex) {
        HeuristicsCallbacks uniqueDownloader = this.mCompositeFragmentDownloader.get(Integer.valueOf(streamIndex));
        if (uniqueDownloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", Integer.valueOf(streamIndex));
            // A missing stream reports a zero maximum buffer duration, in line with the other
            // buffer queries.
            return 0;
        }
        return uniqueDownloader.maxAvailableBufferDuration(streamIndex);
    }

    @Override // com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks
    public int highestQualityObtained(int streamIndex, int fragmentIndex) {
        HeuristicsCallbacks uniqueDownloader = this.mCompositeFragmentDownloader.get(Integer.valueOf(streamIndex));
        if (uniqueDownloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", Integer.valueOf(streamIndex));
            return -1;
        }
        return uniqueDownloader.highestQualityObtained(streamIndex, fragmentIndex);
    }

    @Override // com.amazon.avod.content.smoothstream.downloading.CompositeDownloadTask
    public void cancel() {
        // The engine is paused before it is released. A ContentException from either call is
        // logged and swallowed so super.cancel() still runs, but if pause throws, release is
        // skipped.
        try {
            this.mHeuristics.pause();
            this.mHeuristics.release();
        } catch (ContentException e) {
            DLog.exceptionf((Throwable) e, "Failed to stop the heuristics engine", new Object[0]);
        }
        super.cancel();
    }

    @Override // com.amazon.avod.content.smoothstream.downloading.CompositeDownloadTask
    public void start() {
        // The task starts before the engine resumes. If resume fails, the error is only logged and
        // the task keeps running without the engine.
        super.start();
        try {
            this.mHeuristics.resume();
        } catch (ContentException e) {
            DLog.exceptionf((Throwable) e, "Failed to start the heuristics engine", new Object[0]);
        }
    }
}
