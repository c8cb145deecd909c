package com.amazon.avod.upscaler;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;
import com.myelin.library.UpScalerStatus;

/**
 * All possible status codes reported from upscaler.
 */
public enum UpscalerStatus implements MetricParameter {
    /**
     * Upscaler reports that upscaling can be used.
     */
    SUPPORTED,

    /**
     * Chipset of the device is not supported.
     */
    CHIPSET_UNSUPPORTED,

    /**
     * Could not load fovea library.
     */
    LIBRARY_LOAD_ERROR,

    /**
     * Fovea library file could not be found.
     */
    LIBRARY_FILE_NOT_FOUND,

    /**
     * Model file could not be found.
     */
    MODEL_FILE_NOT_FOUND,

    /**
     * Disabled because of poor performance.
     */
    POOR_PERFORMANCE_DISABLED,

    /**
     * Status is unknown.
     */
    UNKNOWN,

    /**
     * Unsupported DRM security level.
     */
    UNSUPPORTED_DRM_SECURITY_LEVEL,

    /**
     * Initialization failed.
     */
    INITIALIZATION_FAILED,

    /**
     * Initialization failed due to UnsatisfiedLinkError.
     */
    INITIALIZATION_FAILED_UNSATISFIED_LINK,

    /**
     * Initialization failed due to NoClassDefFoundError.
     */
    INITIALIZATION_FAILED_NO_CLASS_DEF_FOUND,

    /**
     * Video resolution does not support upscaling.
     */
    NO_SUPPORTED_RESOLUTION,

    /**
     * Content type does not support upscaling.
     */
    UNSUPPORTED_CONTENT_TYPE,

    /**
     * Frame rate does not support upscaling.
     */
    UNSUPPORTED_FRAME_RATE,

    /**
     * Upscaling has been disabled by config.
     */
    DISABLED_BY_CONFIG;

    /**
     * Creates an instance of UpscalerStatus from foveas status enum
     *
     * @param status a UpScalerStatus instance
     * @return an UpscalerStatus instance
     */
    public static UpscalerStatus fromFoveaUpscalerStatus(final UpScalerStatus status) {
        // A null status fails here with a named message rather than inside the switch.
        Preconditions.checkNotNull(status, "status");

        // Only these six statuses map by name. Any other fovea status maps to UNKNOWN. The DRM,
        // resolution, content type, frame rate, config and initialization values are never
        // produced by this method.
        switch (status) {
            case SUPPORTED:
                return SUPPORTED;
            case LIBRARY_LOAD_ERROR:
                return LIBRARY_LOAD_ERROR;
            case CHIPSET_UNSUPPORTED:
                return CHIPSET_UNSUPPORTED;
            case MODEL_FILE_NOT_FOUND:
                return MODEL_FILE_NOT_FOUND;
            case LIBRARY_FILE_NOT_FOUND:
                return LIBRARY_FILE_NOT_FOUND;
            case POOR_PERFORMANCE_DISABLED:
                return POOR_PERFORMANCE_DISABLED;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Creates an instance of UpscalerStatus from an exception
     *
     * @param exception an exception thrown by initialize method
     * @return an UpscalerStatus instance
     */
    public static UpscalerStatus fromInitializeException(final Throwable exception) {
        // A missing exception maps to UNKNOWN, not to INITIALIZATION_FAILED.
        if (exception == null) {
            return UNKNOWN;
        }
        // These two are Errors, not Exceptions. Anything else, checked or not, falls through to
        // INITIALIZATION_FAILED.
        if (exception instanceof UnsatisfiedLinkError) {
            return UpscalerStatus.INITIALIZATION_FAILED_UNSATISFIED_LINK;
        }
        if (exception instanceof NoClassDefFoundError) {
            return UpscalerStatus.INITIALIZATION_FAILED_NO_CLASS_DEF_FOUND;
        }

        return UpscalerStatus.INITIALIZATION_FAILED;
    }

    @Override
    public String toReportableString() {
        // The reported metric value is the constant name, so renaming a constant changes what is
        // reported.
        return name();
    }
}
