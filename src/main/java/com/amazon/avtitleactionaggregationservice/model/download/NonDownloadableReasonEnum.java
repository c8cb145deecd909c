package com.amazon.avtitleactionaggregationservice.model.download;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Enum of reasons the title is not downloadable.
 */
public enum NonDownloadableReasonEnum implements NamedEnum
{
    /**
     * UNKNOWN
     */
    UNKNOWN_REASON("UNKNOWN_REASON"),
    /**
     * A required feature is not supported by the client.
     */
    FEATURE_NOT_SUPPORTED_BY_CLIENT("FEATURE_NOT_SUPPORTED_BY_CLIENT"),
    /**
     * This is not streamable.
     */
    NOT_STREAMABLE("NOT_STREAMABLE"),
    /**
     * This title cannot be downloaded.
     */
    TITLE_NOT_DOWNLOADABLE("TITLE_NOT_DOWNLOADABLE"),
    /**
     * Your device is not authorized to access content for lower tier Prime customers.
     */
    DEVICE_NOT_AUTHORIZED_FOR_LOWER_TIER_PRIME("DEVICE_NOT_AUTHORIZED_FOR_LOWER_TIER_PRIME"),
    /**
     * You are not entitled to download this.
     */
    NO_ENTITLEMENT("NO_ENTITLEMENT"),
    /**
     * Content is not licensed for the geographic location.
     */
    GEO_POLICY_REJECTION("GEO_POLICY_REJECTION"),
    /**
     * You must have Terms and Conditions accepted before downloading this.
     */
    TERMS_AND_CONDITIONS_NOT_ACCEPTED("TERMS_AND_CONDITIONS_NOT_ACCEPTED"),
    /**
     * The video definition is not allowed at the client level.
     */
    VIDEO_DEFINITION_NOT_ALLOWED("VIDEO_DEFINITION_NOT_ALLOWED"),
    /**
     * The download limit has been exceeded.
     */
    DOWNLOAD_LIMIT_EXCEEDED("DOWNLOAD_LIMIT_EXCEEDED"),
    /**
     * Identifier not found
     */
    IDENTIFIER_NOT_FOUND("IDENTIFIER_NOT_FOUND"),
    /**
     * Device limit reached for downloading.
     */
    DEVICE_LIMIT_REACHED("DEVICE_LIMIT_REACHED");

    /**
     * Every value here equals its constant's name. The string is stored separately, so renaming a
     * constant does not change what getValue returns.
     */
    public final String strValue;

    /**
     * Enum constructors are private. The constants listed above are the only instances.
     */
    private NonDownloadableReasonEnum(final String strValue)
    {
        this.strValue = strValue;
    }

    @Override
    public String getValue()
    {
        return strValue;
    }
}
