/*
 * Chooses which manifest streams a session uses, and mostly decides which audio streams and
 * quality levels to play. selectStreams logs its inputs and builds an ordered list of preferred
 * track ids with the explicit selection first. Then, by session type, it either looks for audio
 * fragments already on disk or builds an audio selector.
 * selectStreamsWithAudioStreamAndQualitySelectorSelector narrows the manifest's audio streams by
 * device codecs, language and allowed format, then sorts them, runs the selector and picks a
 * primary pair. Video, subtitle and image streams are copied from the manifest unchanged into the
 * resulting StreamSelections.
 */
package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.audioselection.AudioFormatAndPreferredTrackIdBasedStreamAndQualitySelector;
import com.amazon.avod.content.dash.quality.audioselection.AudioFormatBasedStreamAndQualitySelector;
import com.amazon.avod.content.dash.quality.audioselection.AudioStreamAndQualityPair;
import com.amazon.avod.content.dash.quality.audioselection.AudioStreamAndQualitySelector;
import com.amazon.avod.content.dash.quality.audioselection.AudioTrackIdBasedStreamAndQualitySelector;
import com.amazon.avod.content.dash.quality.audioselection.FixedAudioStreamAndQualitySelector;
import com.amazon.avod.content.dash.quality.audioselection.NetworkHistoryAudioStreamAndQualitySelector;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamTypeComparator;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.singlefile.ByteRange;
import com.amazon.avod.content.smoothstream.storage.singlefile.JsonDownloadContentStatus;
import com.amazon.avod.content.smoothstream.storage.singlefile.MediaFileStatus;
import com.amazon.avod.content.smoothstream.storage.singlefile.SingleFileStoreUtils;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class StreamSelector {
    /**
     * Shared ordering applied to stream lists before on-disk fragment scanning and before handing
     * streams to an audio selector.
     */
    public static final StreamTypeComparator STREAM_TYPE_COMPARATOR = new StreamTypeComparator();

    /**
     * Asked whether individual fragments already exist in local storage when selecting audio for
     * on-disk session types.
     */
    public final FileBackedContentStore mFilebackedContentStore;
    public final SmoothStreamingPlaybackConfig mSmoothStreamingPlaybackConfig;
    public final DeviceCapabilityDetector mDeviceCapabilityDetector;
    public final MediaQualityConfig mQualityConfig;

    public StreamSelector(@Nonnull FileBackedContentStore fileBackedContentStore,
            @Nonnull SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig,
            @Nonnull DeviceCapabilityDetector deviceCapabilityDetector) {
        // Taken from the singleton rather than from a parameter, so every StreamSelector reads the
        // same bitrate caps and flags.
        MediaQualityConfig mediaQualityConfig = MediaQualityConfig.INSTANCE;
        this.mFilebackedContentStore = Preconditions.checkNotNull(fileBackedContentStore, "fileBackedContentStore");
        this.mSmoothStreamingPlaybackConfig = Preconditions.checkNotNull(smoothStreamingPlaybackConfig, "smoothStreamingPlaybackConfig");
        this.mDeviceCapabilityDetector = Preconditions.checkNotNull(deviceCapabilityDetector, "deviceCapabilityDetector");
        this.mQualityConfig = Preconditions.checkNotNull(mediaQualityConfig, "mediaQualityConfig");
    }

    /**
     * Maps by enum ordinal: 0 gives the AACL code, 1 gives DDP and 2 gives ATMOS. Any other
     * ordinal throws ContentException with UNKNOWN_AUDIO_TRACK. Because it dispatches on
     * ordinal(), reordering the AudioFormat constants silently changes the mapping.
     */
    @Nonnull
    public static String convertAudioFormatToFourCC(@Nonnull AudioFormat audioFormat) throws ContentException {
        Preconditions.checkNotNull(audioFormat, "audioFormat");
        String fourCC;
        int ordinal = audioFormat.ordinal();
        if (ordinal == 0) {
            fourCC = AudioStreamType.AACL.fourCC;
        } else if (ordinal == 1) {
            fourCC = AudioStreamType.DDP.fourCC;
        } else if (ordinal == 2) {
            fourCC = AudioStreamType.ATMOS.fourCC;
        } else {
            throw new ContentException(ContentException.ContentError.UNKNOWN_AUDIO_TRACK, String.format(Locale.US, "Unknown audio stream type %s.", new Object[]{audioFormat}), null, null);
        }
        return fourCC;
    }

    /**
     * Walks primaryAudioTrackIds in order and returns the first pair tagged with the earliest id
     * that has any match. For example, ids [b, a] over streams tagged a, b, b return the first
     * b-tagged pair. Pairs whose stream has a null or empty track id never match. If nothing
     * matches, or the id list is empty, it returns audioStreams.get(0). An empty audioStreams list
     * throws IllegalStateException.
     */
    public final AudioStreamAndQualityPair getAudioStreamAndQualityPairForAudioTrackId(@Nonnull List<String> primaryAudioTrackIds, @Nonnull List<AudioStreamAndQualityPair> audioStreams) {
        Preconditions.checkNotNull(primaryAudioTrackIds, "primaryAudioTrackIds");
        Preconditions.checkNotNull(audioStreams, "audioStreams");
        Preconditions.checkState(audioStreams.size() > 0, "audioStreams cannot be empty.");
        AudioStreamAndQualityPair audioStreamAndQualityPairForTrackId = null;
        if (!primaryAudioTrackIds.isEmpty()) {
            // Groups pairs by track id and keeps input order within each group, so get(0) below is
            // the earliest pair carrying that id.
            Map<String, List<AudioStreamAndQualityPair>> audioStreamsMap = new HashMap<>();
            for (AudioStreamAndQualityPair audioStreamAndQualityPair : audioStreams) {
                StreamIndex audioStream = audioStreamAndQualityPair.mStreamIndex;
                String audioId = audioStream.getAudioTrackId();
                if (!(audioId == null || audioId.isEmpty())) {
                    if (!audioStreamsMap.containsKey(audioId)) {
                        audioStreamsMap.put(audioId, new ArrayList<AudioStreamAndQualityPair>());
                    }
                    ((List) audioStreamsMap.get(audioId)).add(audioStreamAndQualityPair);
                }
            }
            // The first track id with a matching stream wins.
            Iterator it = primaryAudioTrackIds.iterator();
            while (it.hasNext()) {
                String audioTrackId = (String) it.next();
                if (audioStreamsMap.containsKey(audioTrackId) && !((List) audioStreamsMap.get(audioTrackId)).isEmpty()) {
                    audioStreamAndQualityPairForTrackId = (AudioStreamAndQualityPair) ((List) audioStreamsMap.get(audioTrackId)).get(0);
                    break;
                }
            }
        }
        // No id matched, so the first pair in the caller's order becomes primary; callers control
        // this fallback through how they sort the list.
        if (audioStreamAndQualityPairForTrackId == null) {
            return audioStreams.get(0);
        }
        return audioStreamAndQualityPairForTrackId;
    }

    /**
     * Asks the manifest for streams in the given language that the device's codecs support, then
     * keeps only those whose format appears in LESS_THAN_OR_EQUAL_AUDIO_FORMATS for
     * allowedAudioFormat. Manifest order is preserved. A format with no entry in that table throws
     * IllegalArgumentException.
     */
    @Nonnull
    public List<StreamIndex> getSupportedAudioStreams(@Nonnull Manifest manifest, @Nonnull AudioFormat allowedAudioFormat, @Nullable String audioLanguage) {
        Preconditions.checkNotNull(manifest, "manifest");
        Preconditions.checkNotNull(allowedAudioFormat, "audioFormat");
        List<StreamIndex> supportedAudioStreams = manifest.getSupportedAudioStreams(audioLanguage, this.mDeviceCapabilityDetector.getSupportedAudioCodecs());
        ImmutableMap<AudioFormat, ImmutableSet<AudioFormat>> lessThanOrEqualAudioFormats = AudioFormat.LESS_THAN_OR_EQUAL_AUDIO_FORMATS;
        Preconditions.checkArgument(lessThanOrEqualAudioFormats.containsKey(allowedAudioFormat));
        ImmutableSet<AudioFormat> allowedAudioFormats = lessThanOrEqualAudioFormats.get(allowedAudioFormat);
        ImmutableList.Builder<StreamIndex> selectedStreamsBuilder = ImmutableList.builder();
        for (StreamIndex stream : supportedAudioStreams) {
            if (allowedAudioFormats.contains(stream.getAudioFormat())) {
                selectedStreamsBuilder.add(stream);
            }
        }
        return selectedStreamsBuilder.build();
    }

    @Nonnull
    public StreamSelections selectStreams(boolean isModeSelection, @Nonnull Manifest manifest, @Nonnull ContentSessionType contentSessionType,
            @Nonnull AudioFormat audioFormat, @Nonnull String audioLanguage, @Nonnull List<String> audioTrackIds, @Nonnull List<String> primaryAudioTrackIds,
            @Nullable String selectedAudioTrackId, @Nonnull NetworkHistoryManager networkHistoryManager, @Nullable Heuristics heuristics, @Nonnull StartAudioBitrateSelectionMode startAudioBitrateSelectionMode,
            @Nullable File storagePath, @Nullable String directWatchId, @Nonnull PlayableContent content, @Nonnull MediaQuality mediaQuality) throws ContentException {
        Preconditions.checkNotNull(manifest, "manifest");
        Preconditions.checkNotNull(contentSessionType, "contentSessionType");
        Preconditions.checkNotNull(audioFormat, "audioFormat");
        Preconditions.checkNotNull(audioTrackIds, "audioTrackIds");
        Preconditions.checkNotNull(primaryAudioTrackIds, "preferredAudioTrackIds");
        Preconditions.checkNotNull(networkHistoryManager, "networkHistoryManager");
        Preconditions.checkNotNull(startAudioBitrateSelectionMode, "startAudioBitrateSelectionMode");
        Preconditions.checkNotNull(content, "playableContent");
        Preconditions.checkNotNull(mediaQuality, "mediaQuality");
        // Both caps are looked up from the requested media quality, so the same session picks
        // lower audio bitrates at lower quality settings.
        int audioBitRateCap = this.mQualityConfig.getBitrate(mediaQuality, this.mQualityConfig.mAudioBitrateCaps);
        int secondaryAudioBitRateCap = this.mQualityConfig.getBitrate(mediaQuality, this.mQualityConfig.mSecondaryAudioBitrateCaps);
        boolean isSecondaryAudioEnabled = this.mQualityConfig.mSecondaryAudioTrackQualityConfigEnabled.getValue().booleanValue();
        String audioFourCc = convertAudioFormatToFourCC(audioFormat);
        // If the device cannot play Atmos, an Atmos request is downgraded to DDP here. Every
        // selector built below receives the downgraded code, while audioFormat itself is left
        // unchanged for getSupportedAudioStreams.
        if (AudioStreamType.ATMOS.fourCC.equalsIgnoreCase(audioFourCc)) {
            String desiredAudioFourCC = audioFourCc;
            if (!this.mDeviceCapabilityDetector.isDolbyDigitalPlusWithAtmosSupported()) {
                audioFourCc = AudioStreamType.DDP.fourCC;
                DLog.warnf("Downgrading audio format from %s to %s because it's not supported by device", desiredAudioFourCC, audioFourCc);
            }
        }
        // Produces a log line such as "Manifest[AUDIO-AACL{64000;128000}...]", listing each
        // stream's type, four-character code and offered bitrates. The same text is stored in the
        // result as its selection parameters.
        StringBuilder paramsBuilder = new StringBuilder();
        paramsBuilder.append(String.format(Locale.US, "Audio bitrate cap %d, %s, %s, mediaQuality %s, audioLanguage %s, ", new Object[]{Integer.valueOf(audioBitRateCap), startAudioBitrateSelectionMode, contentSessionType, mediaQuality, audioLanguage}));
        paramsBuilder.append("Manifest[");
        Joiner joiner = Joiner.on(";");
        for (StreamIndex stream : manifest.getStreams()) {
            paramsBuilder.append(String.format(Locale.US, "%s-%s", new Object[]{stream.getType(), stream.getFourCC()}));
            paramsBuilder.append("{");
            List<Integer> offeredBitrates = new ArrayList();
            for (QualityLevel qualityLevel : stream.getSortedQualityLevels(0)) {
                offeredBitrates.add(Integer.valueOf(qualityLevel.getBitrate()));
            }
            paramsBuilder.append(joiner.join(offeredBitrates));
            paramsBuilder.append("}");
        }
        paramsBuilder.append("]");
        DLog.logf(String.format(Locale.US, "Selecting streams with following parameters: %s", new Object[]{paramsBuilder.toString()}));
        // The explicitly selected track id goes first, so under the first-match rule in
        // getAudioStreamAndQualityPairForAudioTrackId it beats every preferred id.
        ImmutableList.Builder<String> primaryAudioTrackBuilder = ImmutableList.builder();
        if (selectedAudioTrackId != null) {
            primaryAudioTrackBuilder.add(selectedAudioTrackId);
        }
        primaryAudioTrackBuilder.addAll(primaryAudioTrackIds);
        List<String> allPrimaryAudioTrackIds = primaryAudioTrackBuilder.build();
        // Dispatch on the session type's declaration order.
        switch (contentSessionType.ordinal()) {
            case 0:
            case 1:
            case 3:
                break;
            case 2:
            case 5:
                // These session types read fragments from disk, so a storage path is mandatory; a
                // null path throws NullPointerException.
                Preconditions.checkNotNull(storagePath, String.format(Locale.US, "storagePath should not be null for contentSessionType %s", new Object[]{contentSessionType}));
                // With the flag off, these session types skip the disk scan and use the track-id
                // selector at the end of this case, with selectedAudioTrackId as the primary id.
                if (this.mSmoothStreamingPlaybackConfig.mEnableFragmentBasedAudioStreamSelectionForProgressivePlayback.getValue().booleanValue()) {
                    MediaFileStatus mediaFileStatus;
                    List<AudioStreamAndQualityPair> supportedAudioStreamAndQualityPairsList = new ArrayList();
                    JsonDownloadContentStatus jsonDownloadContentStatus;
                    String downloadStatusFileName = SingleFileStoreUtils.buildDownloadStatusFilePath(storagePath);
                    try {
                        // A missing status file yields a new, empty status. A read failure becomes
                        // a DISK_ERROR ContentException.
                        jsonDownloadContentStatus = JsonDownloadContentStatus.fromFileOrNew(downloadStatusFileName);
                    } catch (IOException e) {
                        throw new ContentException(ContentException.ContentError.DISK_ERROR, String.format(Locale.US, "Cannot load download status file because %s", new Object[]{e.getMessage()}), null, null);
                    }
                    List<StreamIndex> streams = Lists.newArrayList(manifest.getStreams());
                    Collections.sort(streams, STREAM_TYPE_COMPARATOR);
                    for (StreamIndex stream : streams) {
                        if (stream.isAudio()) {
                            // Every quality level of every audio stream is tested. The check below
                            // only counts fragments that are not byte-range downloads, and it
                            // looks at chunk 0 alone.
                            for (QualityLevel qualityLevel : stream.getSortedQualityLevels(0)) {
                                // For files that are not byte-range downloads, this availability check looks at chunk 0 only.
                                SmoothStreamingURI ssURIToQueryForAvailability = new SmoothStreamingURI(stream, qualityLevel, 0, false);
                                if (!ssURIToQueryForAvailability.getDownloadHeaders().containsKey("Range") && this.mFilebackedContentStore.isFragmentAvailable(contentSessionType, storagePath, content, directWatchId, ssURIToQueryForAvailability)) {
                                    supportedAudioStreamAndQualityPairsList.add(new AudioStreamAndQualityPair(stream, (AudioQualityLevel) qualityLevel));
                                }
                                // Byte-range downloads count as available once the whole file is on disk.
                                int lastChunkIndex = stream.getNumChunks() - 1;
                                SmoothStreamingURI lastChunkURIToQueryForAvailability = new SmoothStreamingURI(stream, qualityLevel, lastChunkIndex, false);
                                // Byte-range downloads are counted from the status file instead of
                                // by fragment lookup.
                                if (lastChunkURIToQueryForAvailability.getDownloadHeaders().containsKey("Range")) {
                                    mediaFileStatus = jsonDownloadContentStatus.getMediaFileStatus(SingleFileStoreUtils.getFileNameFromSSU(lastChunkURIToQueryForAvailability));
                                    // The inclusive end offset of the last chunk plus one is taken
                                    // as the complete file size; for example, an end offset of
                                    // 1048575 expects 1048576 bytes.
                                    long expectedFragmentSize = ByteRange.fromSmoothStreamingURI(lastChunkURIToQueryForAvailability).getEnd() + 1;
                                    // The recorded bitrate must also match, so a file stored for a
                                    // different quality level of the stream does not count.
                                    if (mediaFileStatus != null && mediaFileStatus.getBitrate() == lastChunkURIToQueryForAvailability.mQuality.getBitrate() && mediaFileStatus.getFileSizeBytes() == expectedFragmentSize) {
                                        supportedAudioStreamAndQualityPairsList.add(new AudioStreamAndQualityPair(stream, (AudioQualityLevel) qualityLevel));
                                    }
                                }
                            }
                        }
                    }
                    // The disk-found pairs are passed straight to StreamSelections. That
                    // constructor rejects more than one pair unless the session type is a
                    // download.
                    if (supportedAudioStreamAndQualityPairsList.size() > 0) {
                        return new StreamSelections(manifest.getVideoStream(), getAudioStreamAndQualityPairForAudioTrackId(allPrimaryAudioTrackIds, supportedAudioStreamAndQualityPairsList), supportedAudioStreamAndQualityPairsList, manifest.getSubtitleStream(), paramsBuilder.toString(), manifest.getImageStream(), contentSessionType);
                    }
                    DLog.warnf("Cannot find any downloaded audio fragment for audioLang:%s, fallback to audio format based selection", audioLanguage);
                    // This recomputes the values from the method start. audioFourCc keeps its value
                    // from there, with the ATMOS-to-DDP downgrade above.
                    audioBitRateCap = this.mQualityConfig.getBitrate(mediaQuality, this.mQualityConfig.mAudioBitrateCaps);
                    secondaryAudioBitRateCap = this.mQualityConfig.getBitrate(mediaQuality, this.mQualityConfig.mSecondaryAudioBitrateCaps);
                    isSecondaryAudioEnabled = this.mQualityConfig.mSecondaryAudioTrackQualityConfigEnabled.getValue().booleanValue();
                    AudioStreamAndQualitySelector fallbackSelector;
                    // Without track ids, selection is by format and bitrate cap. Otherwise the
                    // track-id selector runs with the first combined preferred id as its primary,
                    // or null if there is none.
                    if (audioTrackIds.isEmpty()) {
                        fallbackSelector = new AudioFormatBasedStreamAndQualitySelector(audioBitRateCap, audioFourCc);
                    } else {
                        fallbackSelector = new AudioTrackIdBasedStreamAndQualitySelector(audioTrackIds, allPrimaryAudioTrackIds.isEmpty() ? null : allPrimaryAudioTrackIds.get(0), audioBitRateCap, secondaryAudioBitRateCap, audioFourCc, isSecondaryAudioEnabled);
                    }
                    return selectStreamsWithAudioStreamAndQualitySelectorSelector(manifest, audioFormat, audioLanguage, allPrimaryAudioTrackIds, fallbackSelector, paramsBuilder.toString(), contentSessionType);
                }
                // Reached only when the fragment-based flag is off.
                return selectStreamsWithAudioStreamAndQualitySelectorSelector(manifest, audioFormat, audioLanguage, allPrimaryAudioTrackIds, new AudioTrackIdBasedStreamAndQualitySelector(audioTrackIds, selectedAudioTrackId, audioBitRateCap, secondaryAudioBitRateCap, audioFourCc, isSecondaryAudioEnabled), paramsBuilder.toString(), contentSessionType);
            case 4:
                // Uses the same selector type that the non-mode-selection path below uses for
                // ordinals 0, 1 and 3.
                return selectStreamsWithAudioStreamAndQualitySelectorSelector(manifest, audioFormat, audioLanguage, allPrimaryAudioTrackIds, new AudioFormatAndPreferredTrackIdBasedStreamAndQualitySelector(audioBitRateCap, audioFourCc, allPrimaryAudioTrackIds), paramsBuilder.toString(), contentSessionType);
            default:
                throw new IllegalArgumentException(String.format(Locale.US, "Invalid contentSessionType: %s", new Object[]{contentSessionType}));
        }
        // Only ordinals 0, 1 and 3 reach this point; when no mode selection is requested they use
        // the format-plus-preferred-id selector.
        if (!isModeSelection) {
            return selectStreamsWithAudioStreamAndQualitySelectorSelector(manifest, audioFormat, audioLanguage, allPrimaryAudioTrackIds, new AudioFormatAndPreferredTrackIdBasedStreamAndQualitySelector(audioBitRateCap, audioFourCc, allPrimaryAudioTrackIds), paramsBuilder.toString(), contentSessionType);
        }
        // Mode 0 selects by format and preferred ids, mode 1 uses the fixed bitrate from the
        // playback config, and mode 2 uses network history.
        switch (startAudioBitrateSelectionMode.ordinal()) {
            case 0:
                return selectStreamsWithAudioStreamAndQualitySelectorSelector(manifest, audioFormat, audioLanguage, allPrimaryAudioTrackIds, new AudioFormatAndPreferredTrackIdBasedStreamAndQualitySelector(audioBitRateCap, audioFourCc, allPrimaryAudioTrackIds), paramsBuilder.toString(), contentSessionType);
            case 1:
                return selectStreamsWithAudioStreamAndQualitySelectorSelector(manifest, audioFormat, audioLanguage, allPrimaryAudioTrackIds, new FixedAudioStreamAndQualitySelector(this.mSmoothStreamingPlaybackConfig.getFixedStaticAudioBitrate()), paramsBuilder.toString(), contentSessionType);
            case 2:
                // Network-history selection needs heuristics with a playback config; if either is
                // missing it throws instead of falling back to another mode.
                if (heuristics == null || heuristics.getHeuristicsPlaybackConfig() == null) {
                    throw new UnsupportedOperationException("Should not use NETWORK_HISTORY_BASED without miyagi configurations");
                }
                return selectStreamsWithAudioStreamAndQualitySelectorSelector(manifest, audioFormat, audioLanguage, allPrimaryAudioTrackIds, new NetworkHistoryAudioStreamAndQualitySelector(networkHistoryManager, heuristics, audioBitRateCap), paramsBuilder.toString(), contentSessionType);
            default:
                throw new IllegalArgumentException("Please add more option to switch statement above");
        }
    }

    /**
     * Throws UNKNOWN_AUDIO_TRACK when no audio stream survives filtering, or when the first
     * surviving stream has no quality levels; later streams are not checked. The selector receives
     * a sorted copy of the streams, and the primary pair is then chosen from the selector's
     * output.
     */
    @Nonnull
    public final StreamSelections selectStreamsWithAudioStreamAndQualitySelectorSelector(@Nonnull Manifest manifest, @Nonnull AudioFormat audioFormat, @Nonnull String audioLanguage, @Nonnull List<String> primaryAudioTrackIds, @Nonnull AudioStreamAndQualitySelector audioStreamAndQualitySelector, @Nonnull String selectionParams, @Nonnull ContentSessionType contentSessionType) throws ContentException {
        StreamSelections streamSelections;
        Preconditions.checkNotNull(manifest, "manifest");
        Preconditions.checkNotNull(primaryAudioTrackIds, "primaryAudioTrackIds");
        Preconditions.checkNotNull(contentSessionType, "contentSessionType");
        List<StreamIndex> supportedAudioStreams = getSupportedAudioStreams(manifest, audioFormat, audioLanguage);
        if (supportedAudioStreams.size() == 0 || supportedAudioStreams.get(0).getSortedQualityLevels(0).length == 0) {
            throw new ContentException(ContentException.ContentError.UNKNOWN_AUDIO_TRACK, "No supported audio representation found from manifest", null, null);
        }
        List<StreamIndex> streams = Lists.newArrayList(supportedAudioStreams);
        // Sorts a copy, so the list returned by getSupportedAudioStreams is not modified.
        Collections.sort(streams, STREAM_TYPE_COMPARATOR);
        List<AudioStreamAndQualityPair> chosenPairs = audioStreamAndQualitySelector.select(streams);
        // If the selector returns an empty list, the helper throws IllegalStateException. If no
        // preferred id matches, the selector's first pair becomes primary.
        AudioStreamAndQualityPair primaryPair = getAudioStreamAndQualityPairForAudioTrackId(primaryAudioTrackIds, chosenPairs);
        // StreamSelections checks the selector's output again, including the one-stream rule for
        // session types that are not downloads.
        streamSelections = new StreamSelections(manifest.getVideoStream(), primaryPair, chosenPairs, manifest.getSubtitleStream(), selectionParams, manifest.getImageStream(), contentSessionType);
        return streamSelections;
    }
}
