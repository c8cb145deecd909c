/*
 * Fetches the package-level icon by package name through the package manager and pre-scales it
 * into a dimensionPixels square using the shared canvas.
 */
package com.amazon.firecard.utility.icon;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class PmApplicationIconDrawable extends AppIconDrawable{

    private final Context context;
    private final Canvas iconCanvas;

    public PmApplicationIconDrawable(Context context, Canvas iconCanvas) {
        this.context = context;
        this.iconCanvas = iconCanvas;
    }

    @Override
    public Drawable create(ActivityInfo info, final int dimensionPixels) throws Exception {
        final PackageManager pm = context.getPackageManager();
        // Throws when the package is not installed, and create lets that exception propagate.
        Drawable dr = pm.getApplicationIcon(info.packageName);
        return AppIconDrawable.scaleDrawable(context,dr, dimensionPixels, dimensionPixels, iconCanvas);
    }



}
