// Stand-in for the video upscaler SDK (com.myelin.library), a native library no registry serves:
// it reports the library as not loaded, as on a device without it.
package com.myelin.library;

/** Whether the upscaler can run. */
public enum UpScalerStatus {
    SUPPORTED,
    LIBRARY_LOAD_ERROR,
    CHIPSET_UNSUPPORTED,
    MODEL_FILE_NOT_FOUND,
    LIBRARY_FILE_NOT_FOUND,
    POOR_PERFORMANCE_DISABLED
}
