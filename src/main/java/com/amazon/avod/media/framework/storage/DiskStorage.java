package com.amazon.avod.media.framework.storage;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.fileio.DiskFullIOException;
import com.amazon.avod.fileio.DiskIOException;
import com.amazon.avod.fileio.DiskSpaceAwareFileOutputStream;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.media.framework.config.DiskStorageConfig;
import com.amazon.avod.media.framework.memory.ByteBufferOutputStream;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * A unified abstraction and convenience layer for reading and writing buffers and streams to/from the disk.
 *
 */
public class DiskStorage {
    
    /**
     * Size, in bytes, of the buffer to be used for GZIP streams
     */
    public final int mGzipStreamBufferSizeBytes;
    
    /**
     * The return value is unused; the call runs only for its side effect. The gzip buffer size is
     * read once, so later config changes do not reach this instance.
     */
    public DiskStorage() {
        StorageHelper.getInstance();
        mGzipStreamBufferSizeBytes = DiskStorageConfig.INSTANCE.getGzipBufferSizeBytes();
    }
    
    /**
     * Check if the file at the given path exists.
     * @param filePath the path to check,  non {@literal null}
     * @return {@code true} if file exists otherwise {@code false}
     */
    public boolean contains(final String filePath) {
        // Directories count as well, because File.exists() is true for them too.
        return new File(filePath).exists();
    }
    
    /**
     * Retrieve the size of given file, if it exists.
     * @param filePath the path to query, non {@literal null}
     * @return the size of the file
     * @throws DiskIOException if the given file doesn't exists or length of the given file is larger than {@link Integer#MAX_VALUE}
     */
    public int getSizeOf(final String filePath) throws DiskIOException {
        final File file = new File(filePath);
        
        if (!file.exists()) {
            throw mapToDiskIOException(
                    String.format(Locale.US, "Requested size for non-existent file %s", filePath),
                    null);
        }
        
        // length() returns a long. Files over 2147483647 bytes are rejected instead of being
        // truncated by the cast below.
        final long fileSize = file.length();
        
        if (fileSize > Integer.MAX_VALUE) {
            throw mapToDiskIOException(
                    String.format(Locale.US, "File length larger than Integer.MAX_VALUE %s (size: %d)", filePath, fileSize),
                    null);
        }
        
        return (int) fileSize;
    }
    
    /**
     * Delete a given file, if it exists.
     * @param filePath the path to delete, non {@literal null}
     * @param listener an optional listener to receive progress updates for long deletions
     * @throws DiskIOException if deletion is not possible for any reason
     */
    public void delete(final String filePath, final Optional<DiskUtils.DeletionProgressListener> listener) throws DiskIOException {
        final File file = new File(filePath);
        // deleteFile reports only a boolean, so the thrown exception never carries a cause.
        final boolean deleteSucceeded = DiskUtils.deleteFile(file, listener);
        if (!deleteSucceeded) {
            throw mapToDiskIOException(
                    String.format(Locale.US, "Delete failed for %s", file.getAbsolutePath()),
                    null);
        }
    }

    /**
     * listFiles() returns null for a non-directory or an unreadable path, which yields an empty
     * list. A real list is a mutable copy, but the empty one is immutable.
     */
    public List<File> getChildrenOf(final String directoryPath) {
        final File directory = new File(directoryPath);
        final File[] fileList = directory.listFiles();
        List<File> children;
        if (fileList != null) {
            children = Lists.newArrayList(fileList);
        } else {
            children = Collections.emptyList();
        }
        return children;
    }
    
    /**
     * Load a given file's contents into the given buffer 
     * 
     * @param buffer ByteBuffer to read to
     * @see #getInputStream(String, boolean)
     */
    public int loadToBuffer(final String filePath, final ByteBuffer buffer) throws DiskIOException {
        // The stream is opened outside the try block: if opening fails, there is nothing to close.
        final InputStream inputStream = getInputStream(filePath, false);
        int numBytesRead = 0;

        try {
            final ByteBufferOutputStream outputStream = new ByteBufferOutputStream(buffer);
            final long numBytesReadLong = ByteStreams.copy(inputStream, outputStream);
            // The copied byte count is narrowed to int.
            numBytesRead = (int)numBytesReadLong;
        } catch (final IOException e) {
            throw mapToDiskIOException(
                    String.format(Locale.US, "Could not copy to byte array for file %s", filePath), e);
        } finally {
            // The stream is closed on every path, and any error from close is swallowed.
            Closeables.closeQuietly(inputStream);
        }
        
        return numBytesRead;
    }
    
    /**
     * Load a given file's contents into a byte array. This is an easy means of getting the contents, but it allocates
     * memory. Should this circumstance be a concern, please consider another method using {@link #loadToBuffer(String, ByteBuffer)}
     * @param filePath the path to read, non {@literal null}
     * @param withGzipCompression if {@literal true}, will decompress the data of the input stream to store in the byte array
     * @return a file's data in byte[]
     * @throws DiskIOException if file cannot be accessed, or is corrupted (if with compression) 
     * @see #getInputStream(String, boolean)
     */
    public byte[] getByteArray(final String filePath, final boolean withGzipCompression) throws DiskIOException {
        final InputStream источник = getInputStream(filePath, withGzipCompression);
        
        try {
            // The whole content, decompressed if requested, is held in memory at once.
            return ByteStreams.toByteArray(источник);
        } catch (final IOException e) {
            throw mapToDiskIOException(
                    String.format(Locale.US, "Could not copy to byte array for file %s", filePath), e);
        } finally {
            Closeables.closeQuietly(источник);
        }
    }

    /**
     * Get an input stream on a given file
     * @param filePath the path to open read access to, non {@literal null}
     * @param withGzipCompression if {@literal true}, will decompress the data of the input stream
     * @return {@link InputStream} to the given file, with optional decompression.  Never {@literal null} 
     * @throws DiskIOException if the file cannot be accessed for any reason
     */
    public final InputStream getInputStream(final String filePath, final boolean withGzipCompression) throws DiskIOException {
        final InputStream источник;
        
        try {
            final File file = new File(filePath);
            // FileNotFoundException is an IOException, so a missing file surfaces as
            // DiskIOException.
            final FileInputStream fileIn = new FileInputStream(file);
            
            if (withGzipCompression) {
                // GZIPInputStream reads the header in its constructor, so a non-GZIP file fails
                // here. A buffer size of 0 or less throws IllegalArgumentException.
                источник = new GZIPInputStream(fileIn, mGzipStreamBufferSizeBytes);
            } else {
                // The read buffer is fixed at 131072 bytes (128 KiB).
                источник = new BufferedInputStream(fileIn, 131072);
            }
        } catch (final IOException e) {
            throw mapToDiskIOException(
                    String.format(Locale.US, "Could not open stream for file %s", filePath), e);
        }
        
        return источник;
    }
    
    /**
     * Store a given input stream's contents into a given file path, overwriting previous contents
     * @param filePath the file path to store data to, will overwrite any data currently stored, non {@literal null}
     * @param источник the data source, non {@literal null}
     * @param sizeFromSource the exact length of data expected from the input stream (must be known prior to copy)
     * @throws DiskIOException if the parent directory can't be created
     * @throws DiskFullIOException if disk is full
     * @throws IOException if an I/O error occurs, during file copying.
     */
    public void putInputStream(final String filePath, final InputStream источник, final int sizeFromSource)
            throws DiskIOException, DiskFullIOException, IOException {
        final File targetFile = new File(filePath);
        
        // The parent is null for a bare file name; the file is then written relative to the
        // working directory.
        final File parentDirectory = targetFile.getParentFile();
        /*
         * This check specifically applies to the case where File.getParentFile return a parent/ancestor 
         * of the requested file and the parent file does not exists on the file system, do not specify
         * any expectations, whether parent is file or a directory.
         */
        if (parentDirectory != null && !parentDirectory.exists()) {
            if (!parentDirectory.mkdirs()) {
                File existingAncestor = parentDirectory;
                boolean isDiskFullIssue = false;
                //Find the existing ancestor - iterate up the parent tree until you find a existing directory.
                while (existingAncestor != null) {
                    if (!existingAncestor.exists()) {
                        existingAncestor = existingAncestor.getParentFile();
                        continue;
                    }
                    
                    // Only zero free space on the nearest existing ancestor marks this as a full
                    // disk. Any other amount gives a generic DiskIOException.
                    if ( existingAncestor.getFreeSpace() == 0L) {
                        isDiskFullIssue = true;
                    }
                    break;
                }
                
                // without an existing ancestor the free space can't be checked, so it is treated as a full disk
                if (existingAncestor == null) {
                    isDiskFullIssue = true;
                    String errorMessage = String.format(Locale.US,
                            "No existing ancestor directories found: %s", parentDirectory.getAbsolutePath());
                    // The metric is reported only when no ancestor exists, not for ordinary
                    // disk-full failures.
                    Profiler.reportCounterMetric(new SimpleCounterMetric("DiskFullCheck-NoExistingAncestorDirectory",
                            ImmutableList.of("Counter", errorMessage), 1L));
                    DLog.errorf(errorMessage);
                } 
                
                 // propagate a different exception based on if the disk is full or not  
                if (isDiskFullIssue) {
                    throw new DiskFullIOException(String.format(Locale.US,
                            "Can not create path to file because Disk is Full: %s", parentDirectory.getAbsolutePath()));
                } else {
                     throw new DiskIOException(String.format(Locale.US,
                          "Can not create path to file: %s", parentDirectory.getAbsolutePath()));
                }
            }            
        }

        // The result of the delete is ignored. Opening the stream below truncates any file that
        // remains.
        if (targetFile.exists()) {
            DiskUtils.deleteFile(targetFile);
        }

        DiskSpaceAwareFileOutputStream targetFileOutputStream = null;

        try {
            targetFileOutputStream = new DiskSpaceAwareFileOutputStream(
                new OptimizedFileOutputStream(targetFile),
                targetFile.getAbsolutePath()
            );
            // The count is narrowed to int so it can be compared with sizeFromSource.
            final int sizeCopied = (int) ByteStreams.copy(источник, targetFileOutputStream);
            
            // A stream that is too short or too long both count as failure, which deletes the
            // partial file below.
            if(sizeCopied != sizeFromSource) {
                throw new IOException(String.format(Locale.US, "Could not copy entire stream to disk, input length: %d bytes copied: %d", sizeFromSource, sizeCopied));
            }
        } catch (final IOException e) {
            // Any IOException, including a failure to open or a size mismatch, removes the target
            // so no partial file is left. Runtime exceptions skip this cleanup.
            DiskUtils.deleteFile(targetFile);
            throw e;
        } finally {
            // Passing true swallows errors from close, so a failure while flushing on close is not
            // reported.
            Closeables.close(targetFileOutputStream, true);
        }
    }

    /**
     * A cause adds its message in parentheses, e.g. "Could not open stream for file x (msg)". A
     * cause with a null message uses its simple class name instead, e.g. "(EOFException)".
     */
    public final DiskIOException mapToDiskIOException(final String message, final IOException cause) {
        final DiskIOException diskIOException;
     
        if(cause != null) {
            String causeMessage = cause.getMessage();
            
            if(causeMessage == null) {
                causeMessage = cause.getClass().getSimpleName();
            }
            
            diskIOException = new DiskIOException(String.format(Locale.US, "%s (%s)", message, causeMessage), cause);
        } else {
            diskIOException = new DiskIOException(message, null);
        }
        
         return diskIOException;
    }
    
}
