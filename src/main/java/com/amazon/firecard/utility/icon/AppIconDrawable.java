package com.amazon.firecard.utility.icon;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.util.DisplayMetrics;

/**
 * Builds an icon drawable at a given pixel size. create throws when this source cannot produce an
 * icon, so a caller can fall back to another source.
 */
public abstract class AppIconDrawable {

    public abstract Drawable create(ActivityInfo icon, int dimensionPixels)
            throws Exception ;

    public static Drawable scaleDrawable(final Context context,
                                         Drawable drawable, int w, int h, Canvas canvas) {
        // pre-scale the icon. The built-in icon scaling code is *slow*.

        // if we're dealing with PaintDrawables (used by widgets) we need
        // to constraint them to the dimentions we will scale them to
        if (drawable instanceof PaintDrawable) {
            PaintDrawable painter = (PaintDrawable) drawable;
            // Without this a PaintDrawable reports no intrinsic size, and the aspect-ratio step
            // below would leave the target size unchanged.
            painter.setIntrinsicWidth(w);
            painter.setIntrinsicHeight(h);
        }

        // if drawable is an instance of a BitmapDrawable and the bitmap does
        // not have density information, we need to tell that drawable what
        // density it should be, otherwise, it will be treated as TARGET_DENSITY_DEFAULT.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap.getDensity() == Bitmap.DENSITY_NONE) {
                final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                bitmapDrawable.setTargetDensity(metrics);
            }
        }

        final int drawableWidth = drawable.getIntrinsicWidth();
        final int drawableHeight = drawable.getIntrinsicHeight();
        int width = w;
        int height = h;
        // A missing intrinsic size (zero or negative) fills the whole w by h box. A square
        // drawable also keeps both w and h.
        if (drawableWidth > 0 && drawableHeight > 0) {
            // Example: a 200x100 icon into 96x96 gives ratio 2.0 and height 48. That centres at
            // top 24, with bounds (0,24,96,72).
            final float ratio = (float) drawableWidth / drawableHeight;
            if (drawableWidth > drawableHeight) {
                // wider than tall: keep the width, shrink the height
                height = (int) (w / ratio);
            } else if (drawableHeight > drawableWidth) {
                // taller than wide: keep the height, shrink the width
                width = (int) (h * ratio);
            }
        }

        // center the scaled drawable within the target bounds
        final int left = (w - width) / 2;
        final int top = (h - height) / 2;

        // make a blank bitmap that we should draw into
        Bitmap scaledIcon = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // this should make the drawable draw into the bitmap
        canvas.setBitmap(scaledIcon);

        drawable.setBounds(left, top, left + width, top + height);
        drawable.draw(canvas);

        return new BitmapDrawable(context.getResources(), scaledIcon);
    }
}
