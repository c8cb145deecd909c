/*
 * Describes a download tracked by a numeric download manager id, together with the actions to run
 * for it and its current state and progress. One public constructor takes a single action, which
 * is deprecated, and the other takes a map of actions. Each leaves the other form null, and state
 * and progress start null. Callers update state and progress through setters. copy() makes a new
 * object with the same field references. equals and hashCode cover all five fields, so two objects
 * that differ only in progress are not equal.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.action.Action;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;
import java.util.Objects;

/**
 * Download information backed by a download manager id.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class ManagerDownloadInformation implements DownloadInformation {

    /**
     * Boxed Long, so the id may be null; the private no-argument constructor sets it to null.
     */
    private Long id;

    /**
     * Optional action to be executed when related Download broadcasts are received.
     * Deprecation note: This field is deprecated, please use downloadActionMap instead.
     */
    @Deprecated
    private Action action;

    /**
     * Map of Actions with a String key as the identifier for when those actions should be executed.
     */
    private Map<String, Action> downloadActionMap;

    /**
     * Current state of the download.
     */
    private String state = null;

    /**
     * Holds the download progress of a template item
     */
    private Long progress = null;

    /**
     * Public string keys exposed as constants; nothing in this class reads them.
     */
    public static final String EXTRA_DOWNLOAD_MANAGER_STATE = "EXTRA_DOWNLOAD_MANAGER_STATE";
    public static final String EXTRA_DOWNLOAD_MANAGER_REASON = "EXTRA_DOWNLOAD_MANAGER_REASON";

    @Deprecated
    public ManagerDownloadInformation(final Long id, final Action action) {
        this.id = id;
        this.action = action;
        this.downloadActionMap = null;
    }

    /**
     * Sets only the action map; the deprecated action stays null.
     */
    public ManagerDownloadInformation(final Long id, Map<String, Action> downloadActionMap) {
        this.id = id;
        this.action = null;
        this.downloadActionMap = downloadActionMap;
    }

    /**
     * A shallow copy: the same Action and map objects are shared. Adding an entry to the map later
     * is therefore seen by both the source and the copy.
     */
    private ManagerDownloadInformation(ManagerDownloadInformation source) {
        this.id = source.id;
        this.action = source.action;
        this.downloadActionMap = source.downloadActionMap;
        this.state = source.state;
        this.progress = source.progress;
    }

    public Long getId() {
        return this.id;
    }

    @Override
    @Deprecated
    public Action getAction() {
        return this.action;
    }

    @Override
    public Map<String, Action> getActionMap() {
        return this.downloadActionMap;
    }

    @Override
    public String getState() {
        return this.state;
    }

    /**
     * State is mutable and takes part in equals and hashCode. Changing it changes the hash of an
     * object that is already stored in a hash-based collection.
     */
    public void setState(final String state) {
        this.state = state;
    }

    @Override
    public Long getProgress() {
        return this.progress;
    }

    public void setProgress(final Long progress) {
        this.progress = progress;
    }

    @Override
    public ManagerDownloadInformation copy() {
        return new ManagerDownloadInformation(this);
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (other instanceof ManagerDownloadInformation) {
            final ManagerDownloadInformation otherDI = (ManagerDownloadInformation) other;
            // All five fields are compared with Objects.equals, so two nulls count as equal.
            return Objects.equals(id, otherDI.id)
                    && Objects.equals(action, otherDI.action)
                    && Objects.equals(state, otherDI.state)
                    && Objects.equals(progress, otherDI.progress)
                    && Objects.equals(downloadActionMap, otherDI.downloadActionMap);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals compares, in the same order. When every field
        // is null, each step adds 0 and the result is 31^5 = 28629151.
        int result = 31 + Objects.hashCode(id);
        result = 31 * result + Objects.hashCode(action);
        result = 31 * result + Objects.hashCode(state);
        result = 31 * result + Objects.hashCode(progress);
        result = 31 * result + Objects.hashCode(downloadActionMap);
        return result;
    }

    private ManagerDownloadInformation() {
        this.id = null;
        this.action = null;
        this.downloadActionMap = null;
    }
}
