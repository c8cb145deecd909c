package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import java.util.Locale;

/**
 * Event causes that trigger an enabled download state.
 */
public enum EnableCause implements Cause {
    /**
     * User enabled a download via notification
     */
    DOWNLOAD_NOTIFICATION_ENABLE("User:DownloadNotification", "UserEnable"),

    /**
     * User pressed retry
     */
    USER_RETRY("User:Retry", "UserEnable"),

    /**
     * User changed Download Quality
     */
    USER_CHANGE_QUALITY("User:ChangeQuality", "UserEnable"),

    /**
     * Client enables download request because there is no download in queue when user clicks on download.
     */
    USER_MAKE_ACTIVE("User:MakeActive", "UserEnable"),

    /**
     * The user requested redownload
     */
    USER_REDOWNLOAD("User:Redownload", "UserEnable"),

    /**
     * Client enables next available downloadable because the previous download completed and there are more downloadables
     * into the download queue. As per download queue FIFO, it will enable the first available download in the queue
     */
    USER_DOWNLOAD_QUEUE_EMPTY("Automatic:UserDownloadQueueEmpty", "AppEnable"),
    /**
     * QA enable download
     */
    QA_ENABLE("Other:QA","QAEnable"),

    /**
     * SDK Enable
     */
    SDK_ENABLE("Other:SDK","SDKEnable"),
    /**
     * The lone semicolon ends the constant list, so a new constant can be added after the trailing
     * comma.
     */
    ;

    public final String mCauseMessage;
    public final String mEventSubType;

    /**
     * The message gets a fixed prefix. For example, "User:Retry" becomes
     * "DownloadQueueEnable:User:Retry". Locale.US keeps the formatting independent of the device
     * locale.
     */
    EnableCause(final String causePrefixedMessage, final String downloadSubType) {
        Preconditions.checkNotNull(causePrefixedMessage, "causeMessage");
        mCauseMessage = String.format(Locale.US, "DownloadQueueEnable:%s", causePrefixedMessage);
        Preconditions.checkNotNull(downloadSubType, "downloadSubtype");
        // Subtypes are shared across causes, such as "UserEnable" for every User cause and
        // "AppEnable" for the automatic one.
        this.mEventSubType = downloadSubType;
    }

    @Override
    public String getCauseMessage() {
        return mCauseMessage;
    }

    @Override
    public String getEventSubType() {
        return this.mEventSubType;
    }

    /**
     * The reported string is the full prefixed message, identical to getCauseMessage.
     */
    @Override
    public String toReportableString() {
        return mCauseMessage;
    }
}
