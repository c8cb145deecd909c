package com.amazon.avod.content.urlvending;

import com.amazon.avod.content.ContentException;

/**
 * The policy which applies when updating the manifest or URL for the current session.
 */
public interface ContentUrlSwitchingPolicy {
    /**
     * Determine whether the failure should result in switching the content URL.
     */
    boolean shouldSwitchContentUrlOnFailure(int failureCount, ContentException contentException);

    /**
     * Switch to a new Content URL.
     */
    void onSwitchContentUrl();
}
