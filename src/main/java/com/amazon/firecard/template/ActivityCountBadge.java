/*
 * Holds an immutable value that names a package and an activity. It is checked when created and
 * compared by both names. Jackson writes the concrete class name into the JSON and builds
 * instances through the annotated constructor. Deserialized badges therefore get the same checks
 * as ones built in code.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.Copyable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Objects;

/**
 * A reference to a system count badge, identified by a package name and an activity name.
 */
@JsonTypeInfo(use= JsonTypeInfo.Id.CLASS)
public class ActivityCountBadge implements Copyable {

    /**
     * Name of the package
     */
    private final String packageName;

    /**
     * Name of the activity
     */
    private final String activityName;

    /**
     * Creates a new ActivityCountBadge
     *
     * @param packageName Name of the package
     * @param activityName Name of the activity
     */
    @JsonCreator
    public ActivityCountBadge(
            @JsonProperty("packageName") String packageName,
            @JsonProperty("activityName") String activityName) {
        // Null or empty names are rejected, so both fields are always non-empty and equals and
        // hashCode need no null checks. Only emptiness is checked, so a blank string such as " "
        // passes.
        if(packageName == null || activityName == null
                || packageName.length() == 0 || activityName.length() == 0) {
            throw new IllegalArgumentException("Invalid package or activity name specified for count badge");
        }

        this.packageName = packageName;
        this.activityName = activityName;
    }

    @Override
    public Object copy() {
        // Strings are immutable, so a new badge holding the same two strings is an independent
        // copy.
        return new ActivityCountBadge(packageName, activityName);
    }

    @Override
    public boolean equals(Object o) {
        // Uses instanceof, so a subclass instance with the same two names counts as equal.
        return o instanceof ActivityCountBadge
                && packageName.equals(((ActivityCountBadge)o).packageName)
                && activityName.equals(((ActivityCountBadge)o).activityName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, activityName);
    }
}
