package com.amazon.avod.media.framework.error;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.metrics.pmet.MetricParameter;

/**
 * An error code used inside the player, mapped to the {@link MediaErrorCode} reported outside.
 */
public interface MediaInternalErrorCode extends MetricParameter {

    MediaErrorCode getExternalCode();

    String toReportableString();
}
