package com.amazon.avod.qos.reporter;

/**
 * A description of the notification reported with QoS.
 */
public enum NotificationDescription {
    WAN_VIDEO_DISABLED("WAN Video Disabled Dialog"),
    NO_WIFI_DIALOG("No Wifi Dialog"),
    BUFFERING_LIMIT_REACHED_DIALOG("Buffering Limit Reached Dialog");

    /**
     * Display text, distinct from name(). For example, NO_WIFI_DIALOG has the text "No Wifi
     * Dialog".
     */
    public final String text;

    private NotificationDescription(final String text) {
        this.text = text;
    }
}
