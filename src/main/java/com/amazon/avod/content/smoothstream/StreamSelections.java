/*
 * Bundles the video, audio, subtitle and image streams chosen for a session, and checks the audio
 * set when it is built. The constructor requires a non-empty audio list that contains the primary
 * pair. It also requires exactly one audio pair unless the session type is a download. It then
 * builds a lookup from each audio stream index to its quality level. toString renders the
 * selections as a JSON string for logging.
 */
package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.dash.quality.audioselection.AudioStreamAndQualityPair;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamSelections {
    public final StreamIndex mVideoStream;
    public final AudioStreamAndQualityPair mPrimaryAudioStreamAndQualityPair;
    /**
     * Every pair in this list also gets an entry in mAudioStreamIndexToAudioQualityLevelMap, keyed
     * by the pair's stream index.
     */
    public final List<AudioStreamAndQualityPair> mAudioStreamAndQualityPairs;
    @Nullable
    public final StreamIndex mSubtitleStream;
    /**
     * Human-readable summary of the inputs that produced this selection, stored as passed in by
     * the caller.
     */
    public final String mSelectionParams;
    public final Map<StreamIndex, AudioQualityLevel> mAudioStreamIndexToAudioQualityLevelMap;
    public final StreamIndex mImageStream;

    public StreamSelections(@Nonnull StreamIndex videoStream, @Nonnull AudioStreamAndQualityPair primaryAudioStreamAndQualityPair, @Nonnull List<AudioStreamAndQualityPair> audioStreamAndQualityPairs, @Nullable StreamIndex subtitleStream,
            @Nonnull String selectionParams, @Nullable StreamIndex imageStream, @Nonnull ContentSessionType contentSessionType) {
        this.mVideoStream = Preconditions.checkNotNull(videoStream, "videoStream");
        this.mPrimaryAudioStreamAndQualityPair = Preconditions.checkNotNull(primaryAudioStreamAndQualityPair, "primaryAudioStreamAndQualityPair");
        this.mAudioStreamAndQualityPairs = Preconditions.checkNotNull(audioStreamAndQualityPairs, "audioStreamAndQualityPairs");
        Preconditions.checkState(audioStreamAndQualityPairs.size() > 0, "audioStreamAndQualityPairs cannot be empty.");
        // List.contains compares with equals, so the primary pair only has to equal an element of
        // the list; it need not be the same instance.
        Preconditions.checkState(audioStreamAndQualityPairs.contains(primaryAudioStreamAndQualityPair), "audioStreamAndQualityPairs must contain the primary audio stream.");
        Preconditions.checkNotNull(contentSessionType, "contentSessionType");
        // Only download sessions may carry more than one audio stream.
        if (!contentSessionType.mIsDownload) {
            Preconditions.checkState(audioStreamAndQualityPairs.size() == 1, "audioStreamAndQualityPairs must contain exactly one audio stream for streaming session types.");
        }
        this.mSubtitleStream = subtitleStream;
        this.mSelectionParams = Preconditions.checkNotNull(selectionParams, "selectionParams");
        // Filled in list order, so if two pairs share a stream index, the later pair's quality
        // level replaces the earlier one and the map ends up smaller than the list.
        this.mAudioStreamIndexToAudioQualityLevelMap = new HashMap<>();
        for (AudioStreamAndQualityPair audioStreamAndQualityPair : audioStreamAndQualityPairs) {
            this.mAudioStreamIndexToAudioQualityLevelMap.put(audioStreamAndQualityPair.mStreamIndex, audioStreamAndQualityPair.mAudioQualityLevel);
        }
        this.mImageStream = imageStream;
    }

    @Override
    public String toString() {
        // Keys are collected in a HashMap, so the order of keys in the output string is not fixed.
        Map<String, Object> jsonObjects = new HashMap<>();
        JSONArray audioStreams = new JSONArray();
        JSONArray audioQualityLevels = new JSONArray();
        // Both arrays are filled in the same pass, so entry i of AudioQualityLevels belongs to the
        // stream at entry i of AudioStreams.
        for (AudioStreamAndQualityPair audioStreamAndQualityPair : mAudioStreamAndQualityPairs) {
            audioStreams.put(audioStreamAndQualityPair.mStreamIndex.toJson());
            audioQualityLevels.put(audioStreamAndQualityPair.mAudioQualityLevel.toJson());
        }
        jsonObjects.put("AudioStreams", audioStreams);
        jsonObjects.put("AudioQualityLevels", audioQualityLevels);
        jsonObjects.put("VideoStream", mVideoStream.toJson());
        StreamIndex streamIndex = mSubtitleStream;
        // An absent subtitle or image stream is written as the plain string "None" rather than a
        // JSON object, so readers of this output must handle both shapes.
        String absentStreamValue = "None";
        jsonObjects.put("SubtitleStream", streamIndex != null ? streamIndex.toJson() : absentStreamValue);
        streamIndex = mImageStream;
        jsonObjects.put("ImageStream", streamIndex != null ? streamIndex.toJson() : absentStreamValue);
        return new JSONObject(jsonObjects).toString();
    }
}
