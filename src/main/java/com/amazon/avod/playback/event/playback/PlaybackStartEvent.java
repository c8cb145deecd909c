/*
 * Describes the setup a session starts playing with: device capability, renderer and DRM schemes,
 * codec information, heuristics settings, audio switching context, stream selections, audio track
 * and language, and the HDR, live and rapid recap flags. It also records the content store type.
 * Every value is set once in the constructor and exposed as a public final field; only the
 * renderer flags and HDR also have getters. The session id goes to the base event rather than to a
 * field here.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.amazon.avod.pmet.ContentStoreType;
import com.amazon.avod.qos.model.internal.AudioAdaptationSetSwitchContext;

/**
 * Posted once per playing state when playback first starts, with what the session plays on.
 */
public class PlaybackStartEvent extends PlaybackEvent {
    public final DeviceCapability mDeviceCapability;
    /**
     * {@link com.amazon.avod.media.playback.support.VideoRenderer.RendererStatusFlags} of the renderer.
     */
    public final int mRendererStatusFlags;
    /**
     * Name of the renderer scheme type.
     */
    public final String mRendererScheme;
    public final String mDrmScheme;
    /**
     * Codec information of the renderer (a JSON array).
     */
    public final String mRendererInfo;
    public final String mHeuristicsSettingsId;
    public final AudioAdaptationSetSwitchContext mAudioAdaptationSetSwitchContext;
    public final StreamSelections mStreamSelections;
    public final boolean mIsHdr;
    public final String mConsumptionId;
    public final String mAudioTrackId;
    public final String mLanguageCode;
    public final boolean mIsLiveStream;
    public final boolean mIsRapidRecapRequested;
    public final ContentStoreType mContentStoreType;

    /**
     * Several neighbouring parameters share the type String or boolean. Swapping two of them still
     * compiles, so check the order at every call site.
     */
    public PlaybackStartEvent(final TimeSpan startTime, final DeviceCapability deviceCapability, final String sessionId,
            final int rendererStatusFlags, final String rendererScheme, final String drmScheme, final String rendererInfo,
            final String heuristicsSettingsId, final AudioAdaptationSetSwitchContext audioAdaptationSetSwitchContext,
            final StreamSelections streamSelections, final boolean isHdr, final String consumptionId, final String audioTrackId,
            final String languageCode, final boolean isLiveStream, final boolean isRapidRecapRequested,
            final ContentStoreType contentStoreType) {
        super(startTime, sessionId);
        mDeviceCapability = deviceCapability;
        mRendererStatusFlags = rendererStatusFlags;
        mRendererScheme = rendererScheme;
        mDrmScheme = drmScheme;
        mRendererInfo = rendererInfo;
        mHeuristicsSettingsId = heuristicsSettingsId;
        mAudioAdaptationSetSwitchContext = audioAdaptationSetSwitchContext;
        mStreamSelections = streamSelections;
        mIsHdr = isHdr;
        mConsumptionId = consumptionId;
        mAudioTrackId = audioTrackId;
        mLanguageCode = languageCode;
        mIsLiveStream = isLiveStream;
        mIsRapidRecapRequested = isRapidRecapRequested;
        mContentStoreType = contentStoreType;
    }

    /**
     * Returns the raw flag value unchanged; the caller decodes any individual flags.
     */
    public int getRendererStatusFlags() {
        return mRendererStatusFlags;
    }

    public boolean isHdr() {
        return mIsHdr;
    }
}
