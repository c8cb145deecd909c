package com.amazon.avod.playbackclient.subtitle.views;

import android.view.ViewGroup;

import com.amazon.avod.playbackclient.subtitle.SubtitleEventReporter;
import com.amazon.avod.playbackclient.subtitle.internal.CompositeSubtitleElement;
import com.amazon.avod.playbackclient.subtitle.views.util.SubtitleRenderPreset;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A base controller class for subtitle text. It is responsible for the final rendering of subtitle text
 * and positioning of subtitle text views.
 */
public abstract class SubtitleTextController {
    /**
     * Starts false, so every operation checked through checkViewInitialized aborts until this flag
     * is set to true. The AtomicBoolean makes a change made on one thread visible to checks on
     * another.
     */
    public final AtomicBoolean mIsViewInitialized = new AtomicBoolean(false);

    /**
     * Lets the controller initialize itself with the data it requires for initializing the views.
     */
    public abstract void initialize(final SubtitleEventReporter eventReporter);

    /**
     * Initializes the subtitle views using the correct parent view to add the subtitle views.
     */
    public abstract void initializeViews(final ViewGroup parentView);

    /**
     * Applies the render preset to all the subtitle elements so they can be configured according
     * to the preset.
     */
    public abstract void applyRenderPreset(final SubtitleRenderPreset renderPreset);

    /**
     * Sets the locale of any subtitle element that needs to have a client side locale for language rules,
     * it could be multiple elements.
     */
    public abstract void applyLanguageCode(final String languageCode);

    /**
     * Set the subtitle data to display.
     */
    public abstract void setSubtitle(final CompositeSubtitleElement subtitle);

    /**
     * Reset all the subtitle data fed into the controller in the past.
     */
    public abstract void reset();

    /** Make the subtitle visible. */
    public abstract void showSubtitle();

    /** Hide the subtitle. */
    public abstract void hideSubtitle();

    /**
     * Logs a warning if the view is not initialized, so the caller can abort the current operation.
     * @param operationName the operation name to log in the warning message
     * @return the view initialized state
     */
    public boolean checkViewInitialized(final String operationName) {
        // A null operationName throws NullPointerException before the flag is read.
        Preconditions.checkNotNull(operationName, "operation");
        // The flag is read only once, so the result is a snapshot and can change right after this
        // method returns.
        if (!mIsViewInitialized.get()) {
            DLog.warnf("Abort SubtitleTextController#%s: The view of this SubtitleTextController has not been initialized",
                    operationName);
            return false;
        } else {
            return true;
        }
    }
}
