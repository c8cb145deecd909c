/*
 * Describes a download's status for rendering: a state string, an Action map keyed by state, a
 * deprecated single Action and a progress value. The string constants name the states used as map
 * keys, and DOWNLOAD_PROGRESS_HIDDEN marks progress that is not shown. Class-name type info lets
 * Jackson restore the concrete implementation.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.action.Action;
import com.amazon.firecard.template.utils.Copyable;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

/**
 * Data structure representing a download status.
 * <p>
 * {@link JsonTypeInfo} annotation is for polymorphic deserialization
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public interface DownloadInformation extends Copyable {

    /**
     * Progress will be hidden while downloading.
     */
    long DOWNLOAD_PROGRESS_HIDDEN = -1;

    /**
     * One of the four state strings; getProgress returns a boxed Long, which may also be null,
     * apart from the -1 hidden value.
     */
    String DOWNLOAD_STATE_ALERT = "alert";

    /**
     * Layout shows an option to cancel the ongoing process.
     */
    String DOWNLOAD_STATE_CANCEL = "cancel";

    /**
     * Layout shows that the download is completed.
     */
    String DOWNLOAD_STATE_DOWNLOADED = "downloaded";

    /**
     * Layout shows an option to retry the downloading.
     */
    String DOWNLOAD_STATE_RETRY = "retry";

    /**
     * States the DownloadState can be.
     */
    String getState();

    /**
     * Returns an {@link Action} associated with the state.
     *
     * @deprecated Please use getActionMap instead.
     */
    @Deprecated
    Action getAction();

    /**
     * Returns a {@link Map} associating each state with an {@link Action}.
     *
     * @return {@link Map} with defined Action mapped to a DownloadState
     */
    Map<String, Action> getActionMap();

    /**
     * Returns a value representing current progress.
     */
    Long getProgress();
}
