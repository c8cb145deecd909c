/*
 * Builds the platform's default app icon from system resources at the extra-extra-extra-high
 * density, then pre-scales it with scaleDrawable into a square bitmap of the requested size, drawn
 * through the shared canvas. The ActivityInfo argument is ignored, so this source works for any
 * activity and sits last in the PmIconDrawable chain.
 */
package com.amazon.firecard.utility.icon;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;

public class DefaultIconDrawable extends AppIconDrawable {

    private final Context context;
    private final Canvas iconCanvas;

    public DefaultIconDrawable(Context context, Canvas iconCanvas) {
        this.context = context;
        this.iconCanvas = iconCanvas;
    }

    @Override
    public Drawable create(ActivityInfo info, int dimensionPixels){
        Drawable icon;
        // From Android O the default icon is looked up among drawable resources, before that among
        // mipmap resources; either way the result is a dimensionPixels square.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            icon = AppIconDrawable.scaleDrawable(context, Resources.getSystem().getDrawableForDensity(
                    android.R.drawable.sym_def_app_icon, DisplayMetrics.DENSITY_XXXHIGH),
                    dimensionPixels, dimensionPixels, iconCanvas);
        } else {
            icon = AppIconDrawable.scaleDrawable(context, Resources.getSystem().getDrawableForDensity(
                    android.R.mipmap.sym_def_app_icon, DisplayMetrics.DENSITY_XXXHIGH),
                    dimensionPixels, dimensionPixels, iconCanvas);
        }
        return icon;
    }
}
