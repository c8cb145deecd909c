/*
 * Passes every write to the wrapped stream and changes only how failures come out. When a write
 * throws, diskFullOr checks the free space of the target file's directory. If that space is zero,
 * a DiskFullIOException naming the file and carrying the original message is thrown; otherwise the
 * original exception is rethrown.
 */
package com.amazon.avod.fileio;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Writes through to the stream of a file and turns a write that fails with no free space left
 * on the file's disk into a {@link DiskFullIOException}.
 */
public class DiskSpaceAwareFileOutputStream extends FilterOutputStream {
    private final File mFile;

    public DiskSpaceAwareFileOutputStream(@Nonnull final OutputStream out, @Nonnull final String filePath) {
        super(Preconditions.checkNotNull(out, "out"));
        mFile = new File(Preconditions.checkNotNull(filePath, "filePath"));
    }

    @Override
    public void write(final int b) throws IOException {
        try {
            out.write(b);
        } catch (final IOException e) {
            throw diskFullOr(e);
        }
    }

    /**
     * Overridden so a bulk write reaches the wrapped stream in one call, because
     * FilterOutputStream's own version writes byte by byte.
     */
    @Override
    public void write(@Nonnull final byte[] b, final int off, final int len) throws IOException {
        try {
            out.write(b, off, len);
        } catch (final IOException e) {
            throw diskFullOr(e);
        }
    }

    private IOException diskFullOr(final IOException e) {
        // The path is made absolute first so that a relative name such as "a.tmp" still has a
        // parent directory to measure. A path with no parent keeps the original exception.
        final File directory = mFile.getAbsoluteFile().getParentFile();
        return directory != null && directory.getFreeSpace() == 0L
                ? new DiskFullIOException(String.format(Locale.US, "Disk is full writing %s: %s", mFile, e.getMessage()))
                : e;
    }
}
