/*
 * Describes a download through a state string, an optional progress and the actions to run,
 * serialized by Jackson with its concrete class name. One constructor stores a single action and
 * the other a map of actions keyed by state, so each instance built through them has exactly one
 * of the two set and the other null. Getters return the stored references directly, while the copy
 * constructor duplicates the actions and the map through CopyUtils.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.action.Action;
import com.amazon.firecard.template.utils.CopyUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;
import java.util.Objects;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
/**
 * Basic implementation of {@link DownloadInformation} containing a state, a progress and
 * the actions of the download.
 */
public class SimpleDownloadInformation implements DownloadInformation {
    private String state;
    private Long progress;
    private Map<String, Action> downloadActionMap;
    private Action action;

    private SimpleDownloadInformation() {
    }

    /**
     * @param state           the String copy of the state of the download
     * @param progress        the download progression, may be null.
     * @param buildTimeAction the action to be performed for the download.
     * @deprecated use {@link #SimpleDownloadInformation(String, Long, Map)} instead.
     * @see #SimpleDownloadInformation(String, Long, Map)
     */
    @Deprecated
    public SimpleDownloadInformation(String state, Long progress, Action buildTimeAction) {
        // Leaves downloadActionMap null, so getActionMap returns null for objects built this way.
        this.state = state;
        this.progress = progress;
        this.action = buildTimeAction;
    }

    /**
     * @param state            the String copy of the state of the download
     * @param progress         the download progression, may be null.
     * @param downloadActionMap the map of actions to be performed depending on the state of the
     *                         download.
     */
    public SimpleDownloadInformation(
            String state,
            Long progress,
            Map<String, Action> downloadActionMap) {
        // Leaves the single action null, so getAction returns null for objects built this way.
        this.state = state;
        this.progress = progress;
        this.downloadActionMap = downloadActionMap;
    }

    /**
     * @return the download state as a String.
     */
    @Override
    public String getState() {
        return state;
    }

    /**
     * @return the action given at build time.
     * @deprecated use the action map from getActionMap() instead.
     * @see #getActionMap()
     */
    @Override
    @Deprecated
    public Action getAction() {
        return action;
    }

    /**
     * @return the map of actions to be performed based on the download state.
     */
    @Override
    public Map<String, Action> getActionMap() {
        return downloadActionMap;
    }

    /**
     * @return the download progression.
     */
    @Override
    public Long getProgress() {
        return progress;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SimpleDownloadInformation)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        SimpleDownloadInformation that = (SimpleDownloadInformation) o;

        // All four fields take part, so an object built with only an action never equals one built
        // with only a map, unless both of those are null.
        return Objects.equals(this.state, that.state) &&
                Objects.equals(this.progress, that.progress) &&
                Objects.equals(this.action, that.action) &&
                Objects.equals(this.downloadActionMap, that.downloadActionMap);
    }

    @Override
    public int hashCode() {
        // Starts from 31 and then adds each field's hash and multiplies by 31 in turn, with a null
        // field adding 0. With all four fields null the result is 31·31·31·31 = 923521, and int
        // overflow wraps silently.
        int hash = 31;
        hash += state == null ? 0 : state.hashCode();
        hash *= 31;
        hash += progress == null ? 0 : progress.hashCode();
        hash *= 31;
        hash += action == null ? 0 : action.hashCode();
        hash *= 31;
        hash += downloadActionMap == null ? 0 : downloadActionMap.hashCode();
        return hash;
    }

    @Override
    public SimpleDownloadInformation copy() {
        return new SimpleDownloadInformation(this);
    }

    private SimpleDownloadInformation(SimpleDownloadInformation downloadInformation) {
        // String and Long are immutable, so sharing state and progress with the source is enough.
        this.state = downloadInformation.state;
        this.progress = downloadInformation.progress;
        // The action and the action map are duplicated through CopyUtils rather than shared.
        this.action = CopyUtils.copy(downloadInformation.action);
        this.downloadActionMap = CopyUtils.copyMap(downloadInformation.downloadActionMap);
    }
}
