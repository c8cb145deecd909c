/*
 * Tries each wrapped icon source in the order passed to the constructor, so argument order sets
 * priority, and returns the first result produced without an exception.
 */
package com.amazon.firecard.utility.icon;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.amazon.firecard.utility.FireLog;

public class PrioritizedAppIconDrawable extends AppIconDrawable {

    private static final String TAG = FireLog.getTag(PrioritizedAppIconDrawable.class);
    private final AppIconDrawable[] drawables;

    public PrioritizedAppIconDrawable(AppIconDrawable... appIconDrawables) {
        this.drawables = appIconDrawables;
    }

    @Override
    public Drawable create(ActivityInfo info, int dimensionPixels) throws Exception {
        // A failing source is logged at warn level and skipped; if there are no sources or every
        // one fails, the generic exception below is thrown.
        for (AppIconDrawable drawable : drawables) {
            try {
                // A null result counts as success and is returned as is.
                return drawable.create(info, dimensionPixels);
            } catch (Exception e) {
                if (FireLog.isLoggable(TAG, Log.WARN)) {
                    FireLog.w(TAG, "Error generating icon with " + drawable.getClass()
                            .getSimpleName() + ", moving down list.", e);
                }
            }
        }
        throw new Exception("unable to create icon");
    }
}
