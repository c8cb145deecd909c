/*
 * Writes the response body of one range request into the media file at that request's fixed byte
 * range. Any I/O failure is logged and rethrown as a disk-error content exception.
 */
package com.amazon.avod.content.backgrounddownload;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.storage.singlefile.ByteRange;
import com.amazon.avod.content.smoothstream.storage.singlefile.MediaFile;
import com.amazon.avod.media.downloadservice.SaveCallback;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.util.DLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implements SaveCallback for single file downloads.
 */
public class SingleFileSaveCallback implements SaveCallback {
    public final MediaFile mMediaFile;
    public final ByteRange mByteRange;

    public SingleFileSaveCallback(final MediaFile mediaFile, final ByteRange byteRange) {
        mMediaFile = mediaFile;
        mByteRange = byteRange;
    }

    /**
     * The response code is not checked; whatever stream arrives is written to the range.
     */
    @Override
    public void save(InputStream in, int responseCode) throws MediaException {
        try {
            mMediaFile.put(in, mByteRange);
        } catch (IOException e)
        {
            DLog.errorf(e.getMessage());
            throw new ContentException(ContentException.ContentError.DISK_ERROR, e.getMessage(), e, null);
        }
    }
}
