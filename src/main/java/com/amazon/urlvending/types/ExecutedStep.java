/*
 * Records the names of processing steps as constants, with 25 of the 26 names ending in Filter or
 * Modifier and one, SigningHandler, in neither group. NoFilter and NoModifier stand alongside the
 * concrete steps as their own entries. Each constant's string is identical to its name, but it is
 * a separate literal, so a rename alone leaves getValue output unchanged.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum ExecutedStep implements NamedEnum {
	HoldbackModifier("HoldbackModifier"),
    ProtocolModifier("ProtocolModifier"),
    NonMtaModifier("NonMtaModifier"),
    P9ProfileLiveRemovalFilter("P9ProfileLiveRemovalFilter"),
    DynamicManifestCachingUrlModifier("DynamicManifestCachingUrlModifier"),
    FilteredCdnTransformationModifier("FilteredCdnTransformationModifier"),
    DenaliUrlModifier("DenaliUrlModifier"),
    CloudFrontDomainModifier("CloudFrontDomainModifier"),
    SsaiDolbyVisionRemovalFilter("SsaiDolbyVisionRemovalFilter"),
    NonSsaiFilter("NonSsaiFilter"),
    DynamicAdInsertionModifier("DynamicAdInsertionModifier"),
    NoFilter("NoFilter"),
    SmoothStreamingUrlModifier("SmoothStreamingUrlModifier"),
    EnumPropertySelectionFilter("EnumPropertySelectionFilter"),
    DeviceAudioQualityFilter("DeviceAudioQualityFilter"),
    ThumbnailRepresentationFilter("ThumbnailRepresentationFilter"),
    AudioTrackFilter("AudioTrackFilter"),
    DiscriminationFilter("DiscriminationFilter"),
    ManifestStitchingServiceModifier("ManifestStitchingServiceModifier"),
    SigningHandler("SigningHandler"),
    NoModifier("NoModifier"),
    RapidRecapRemovalFilter("RapidRecapRemovalFilter"),
    LiveManifestTypeFilter("LiveManifestTypeFilter"),
    StreamingTechnologySelectionFilter("StreamingTechnologySelectionFilter"),
    LegacySubtitleFilter("LegacySubtitleFilter"),
    VideoQualityFilter("VideoQualityFilter");

	/**
	 * Assigned once by the constructor and public, so callers can read it directly instead of
	 * calling getValue.
	 */
	public final String strValue;
	
	ExecutedStep(final String strValue) {
		this.strValue = strValue;
	}
	
	/**
	 * Returns the declared literal, not name(), so the two differ only if a literal is edited to
	 * differ from its constant.
	 */
	@Override
	public String getValue() {
		return strValue;
	}
}
