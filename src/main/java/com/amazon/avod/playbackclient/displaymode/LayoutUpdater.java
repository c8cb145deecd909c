/*
 * Calls the subclass's update() only when a layout pass changes the view's width or height, so
 * pure position changes are ignored; subclasses are registered as layout-change listeners and
 * supply update().
 */
package com.amazon.avod.playbackclient.displaymode;

import android.view.View;

import com.amazon.avod.util.DLog;

public abstract class LayoutUpdater implements View.OnLayoutChangeListener {
    public abstract void update();

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int width = view.getWidth();
        int oldWidth = oldRight - oldLeft;
        int height = view.getHeight();
        int oldHeight = oldBottom - oldTop;
        // Example: bounds moving from (0,0,100,50) to (10,0,110,50) keep width 100 and height 50,
        // so nothing is logged or updated.
        if (width != oldWidth || height != oldHeight) {
            DLog.logf("view %d size changed from (w=%s h=%s) to (w=%s h=%s)", Integer.valueOf(view.getId()), Integer.valueOf(oldWidth), Integer.valueOf(oldHeight), Integer.valueOf(width), Integer.valueOf(height));
            update();
        }
    }
}
