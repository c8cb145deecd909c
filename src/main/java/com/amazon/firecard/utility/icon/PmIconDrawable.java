package com.amazon.firecard.utility.icon;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * This class provides package manager implementation to create application icons. This class
 * internally withholds other PackageManager implementations and gradually ask icons in prioritized
 * order. Call to {@link #create(ActivityInfo, int)} cascades drawable icon creation call to
 * {@link PrioritizedAppIconDrawable} object.
 */
public class PmIconDrawable extends AppIconDrawable {
    private final PrioritizedAppIconDrawable drawable;

    public PmIconDrawable(Context context, Canvas iconCanvas) {
        // Priority order: the activity's own icon, then the application icon, then the platform
        // default. All three draw through the same canvas.
        drawable = new PrioritizedAppIconDrawable(
                new PmActivityIconDrawable(context, iconCanvas),
                new PmApplicationIconDrawable(context, iconCanvas)
                , new DefaultIconDrawable(context, iconCanvas));
    }

    @Override
    public Drawable create(ActivityInfo info, int dimensionPixels) throws Exception {
        return drawable.create(info, dimensionPixels);
    }
}
