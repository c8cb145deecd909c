package com.amazon.avod.insights;

import com.google.common.base.Preconditions;

/**
 * Enum defining types of events supported by application Insights.
 */
public enum ApplicationInsightsEventType implements InsightsEventType {
    /**
     * mName is matched against the config blacklist and sent downstream. mBlockId names the JSON
     * object that wraps the event data. Renaming either one changes the payload.
     */
    ERROR("Error", "errorEventInfo"),
    PAGE_LOAD("PageLoad", "pageLoadEventInfo"),
    DEEP_LINK("DeepLink", "deepLinkEventInfo"),
    LOCALE_CHANGE("LocaleChange", "localeChangeInfo"),
    DEVICE_CAPABILITIES("DeviceCapabilities", "deviceCapabilitiesInfo"),
    NOTIFICATION("Notification", "notificationInfo"),
    PREVIEW_ROLLS("PreviewRolls", "previewRollsInfo"),
    CROSS_BENEFITS("CrossBenefits", "crossBenefitsInfo"),
    DOWNLOAD("Download", "downloadEventInfo"),
    SECOND_SCREEN_CAST("SecondScreenCast", "secondScreenCastInfo");

    public final String mName;
    public final String mBlockId;

    /**
     * Constructor.
     *
     * @param eventType - Name of the event type for downstream processing.
     * @param blockId the identifier for the JSON block where the parameters for this log type must be written.
     */
    ApplicationInsightsEventType(final String eventType, final String blockId) {
        // Both must be non-null, so events of these types always nest their data under a block.
        Preconditions.checkNotNull(eventType, "name");
        mName = eventType;
        Preconditions.checkNotNull(blockId, "blockId");
        mBlockId = blockId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getBlockId() {
        return mBlockId;
    }
}
