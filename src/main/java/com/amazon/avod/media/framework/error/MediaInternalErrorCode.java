package com.amazon.avod.media.framework.error;

import com.amazon.avod.media.error.MediaErrorCode;

/**
 * An error code used inside the player, mapped to the {@link MediaErrorCode} reported outside.
 */
public interface MediaInternalErrorCode {

    MediaErrorCode getExternalCode();

    String toReportableString();
}
