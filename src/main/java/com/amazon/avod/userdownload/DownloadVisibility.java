package com.amazon.avod.userdownload;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Throwables2;

import javax.annotation.Nonnull;

public enum DownloadVisibility {
    /**
     * View only while download is in progress.
     * Visibility disappears once download is complete.
     */
    DOWNLOADING("DOWNLOADING", 0),

    /**
     * View only within the app in which the title is downloaded, never in other apps.
     */
    NEVER("NEVER", 2),

    /**
     * View in both the app in which title is downloaded and other apps which
     * are supposed to show customers' download library
     */
    ALWAYS("ALWAYS", 1),

    /**
     * View only once download is complete.
     * Visibility disappears once cancellation is initiated.
     */
    ON_COMPLETION("ON_COMPLETION", 3);

    public final String mVisibility;
    
    DownloadVisibility(@Nonnull final String visibilityString, final int visibilityValue) {
      this.mVisibility = visibilityString;
  }
    
    /**
     * Parses string representation and creates Visibility enum and
     * defaults to VISIBILITY_ALWAYS if type found to be invalid.
     * 
     * @param  visibilityString  string representation of Visibility
     * @return  Visibility enum
     */
    public static DownloadVisibility fromVisibilityString(final String visibilityString) {
        // Matches constant names exactly and case-sensitively. An unknown name may be rethrown in
        // weak mode; otherwise it is logged and ALWAYS is returned. Null throws
        // NullPointerException from valueOf, which this catch does not handle.
        try {
            return valueOf(visibilityString);
        } catch (final IllegalArgumentException e) {
            Throwables2.propagateIfWeakMode("Download", e);
            DLog.warnf("DWNLD No visibility is found for %s. Using VISIBILITY_ALWAYS as default.",
                    visibilityString);
            return ALWAYS;
        }
    }
  
    @Override
    public String toString() {
        // Returns the constant name, which fromVisibilityString parses back, so persisted values
        // round-trip.
        return mVisibility;
    }
}
