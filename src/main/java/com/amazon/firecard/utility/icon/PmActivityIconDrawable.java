/*
 * Loads the icon for a single activity from its application's own resources and pre-scales it into
 * a square of the requested size. Lookup failures are not caught here and pass to the caller.
 */
package com.amazon.firecard.utility.icon;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public class PmActivityIconDrawable extends AppIconDrawable{
    private final Context context;
    private final Canvas iconCanvas;

    public PmActivityIconDrawable(Context context, Canvas iconCanvas) {
        this.context = context;
        this.iconCanvas = iconCanvas;
    }

    @Override
    public Drawable create(ActivityInfo info, final int dimensionPixels) throws Exception {
        final PackageManager pm = context.getPackageManager();
        // A package that cannot be found makes this throw, which lets a prioritized wrapper move
        // on to its next source.
        Resources res = pm.getResourcesForApplication(info.applicationInfo);

        // getIconResource falls back to the application's icon when the activity declares none, so
        // zero means neither one is set and dr stays null.
        final int iconId = info.getIconResource();
        Drawable dr = null;
        if (iconId != 0) {
            dr = res.getDrawableForDensity(iconId, DisplayMetrics.DENSITY_XXXHIGH);
        }
        return AppIconDrawable.scaleDrawable(context,dr, dimensionPixels, dimensionPixels, iconCanvas);
    }
}
