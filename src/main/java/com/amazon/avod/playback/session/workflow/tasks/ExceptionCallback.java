/*
 * Callback with one method that receives a MediaException when invoked.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.media.framework.error.MediaException;

public interface ExceptionCallback {

    void call(final MediaException exception);

}
