/*
 * Checks that wrapping an exception whose stack trace was emptied still gives a media exception
 * holding that same cause and the requested error code.
 */
package com.amazon.avod.media.framework.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.amazon.avod.media.error.StandardErrorCode;

import java.io.IOException;

import org.junit.Test;

/** Wrapping a cause into a MediaException. */
public class GenericMediaExceptionTest {
    @Test
    public void aCauseWithoutStackFramesIsWrapped() {
        // The JVM leaves the stack trace empty for some errors, e.g. preallocated ones.
        final IOException cause = new IOException("timeout");
        cause.setStackTrace(new StackTraceElement[0]);

        final MediaException wrapped = GenericMediaException.wrapIfNeeded(cause, StandardErrorCode.UNKNOWN_ERROR);

        assertSame(cause, wrapped.getCause());
        assertEquals(StandardErrorCode.UNKNOWN_ERROR, wrapped.getErrorCode().getExternalCode());
        // The message joins the cause's class name and its own message, and gives the place as
        // unknown because the cause has no frame to name.
        assertEquals("IOException:timeout at unknown", wrapped.getMessage());
    }
}
