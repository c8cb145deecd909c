// Stand-in for the video upscaler SDK (com.myelin.library), a native library no registry serves:
// it reports the library as not loaded, as on a device without it.
package com.myelin.library;

import android.content.Context;
import android.view.SurfaceView;

/** The view the upscaler renders into. */
public class FoveaSurfaceView extends SurfaceView {
    public FoveaSurfaceView(Context context) {
        super(context);
    }
}
