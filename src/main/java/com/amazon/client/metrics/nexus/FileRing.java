package com.amazon.client.metrics.nexus;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * A ring of files. When the ring is rotated, the current file is gzipped and a new file is created.
 */
public class FileRing {
    /**
     * Matches ring file names, with or without the ".gz" suffix
     */
    private static final Pattern FILENAME_PATTERN = Pattern.compile("file\\.([\\d]+)(?:\\.gz)?");

    /**
     * Name format of the files which store event timestamps
     */
    public static final String MESSAGE_TIMESTAMP_FILENAME_FORMAT = "message-timestamps.%019d";

    private final Context mContext;

    private final String mName;

    private final File mFileDir;

    /**
     * Whether this object was initialized. Should only be checked or set from within
     * {@link #ensureInitialized()} or {@link #initialize()}.
     */
    private volatile boolean mIsInitialized = false;

    private LinkedList<File> mOrderedFiles;

    /**
     * The size of the current file. Once the file is rotated, this is reset to zero.
     */
    private long mCurrentFileSize = 0;

    /**
     * The total size of all files combined.
     */
    private long mRingSize = 0;

    /**
     * The number of the current file, used to name the next file.
     */
    private long mCurrentFileNum = 0;

    /**
     * The listener which tracks and informs of file operations
     */
    private IFileStateChangeListener mFileStateChangeListener;

    /**
     * Appends bytes to the newest plain file of the ring. openForWriting hands out one shared
     * instance per ring. write and rotateRing lock this Writer and then the ring, close locks this
     * Writer, while deleteFile and ensureInitialized lock the ring.
     */
    public class Writer implements Closeable {
        private OutputStream mOutputStream;

        private Writer() throws IOException {
            this.initialize();
        }

        /**
         * Opens the next numbered file. For example, after number 7 the name is "file." followed
         * by 8 padded to 19 digits, so name order matches number order. The file is added as the
         * newest ring entry and the current size restarts at zero.
         */
        private void createNewFile() throws IOException {
            mCurrentFileNum++;
            // Create a new file
            File file = new File(mFileDir, String.format("file.%019d",
                    mCurrentFileNum));

            this.mOutputStream =
                    new BufferedOutputStream(new FileOutputStream(file));

            // The file exists once its stream is open, so its number can be read back from the
            // name.
            mCurrentFileNum = getFileNum(file);
            mOrderedFiles.addLast(file);
            mCurrentFileSize = 0;
        }

        /**
         * Starts a new file if the ring is empty, if the newest entry is gone from disk, or if the
         * newest entry is compressed. Otherwise it reopens the newest plain file in append mode so
         * earlier bytes are kept.
         */
        private void initialize() throws IOException {
            if (mOrderedFiles.isEmpty()) {
                createNewFile();
            } else {
                final File lastFile = mOrderedFiles.getLast();

                if (!lastFile.exists()) {
                    mOrderedFiles.remove(lastFile);
                    createNewFile();
                } else if (lastFile.getName().endsWith(".gz")) {
                    Log.i(Constants.TAG, "Most recent file in ring is a GZIP file, creating a new " +
                            "file. GZIP file: " + lastFile.getAbsolutePath());
                    createNewFile();
                } else {
                    mCurrentFileNum = getFileNum(lastFile);
                    this.mOutputStream = new BufferedOutputStream(new FileOutputStream(lastFile,
                                    true));
                    Log.i(Constants.TAG, "Opened file for writing: " + lastFile.getAbsolutePath());
                }
            }
        }

        /**
         * Every byte counts toward both the current file size and the ring size. The stream is
         * flushed on each call so the bytes reach the file before returning.
         */
        public synchronized Writer write(final byte[] buffer) throws IOException {
            synchronized (FileRing.this) {
                // The listener hears about a deleted current file, but the write still goes ahead.
                if (!doesCurrentFileExist()) {
                    mFileStateChangeListener.onCurrentFileDeleted();
                }
                // The stream is null after rotateRing or close, and reopening chooses the file again.
                if (this.mOutputStream == null) {
                    initialize();
                }
                this.mOutputStream.write(buffer);
                mCurrentFileSize += buffer.length;
                mRingSize += buffer.length;
                this.mOutputStream.flush();
                return this;
            }
        }

        /**
         * Closes the current file, compresses it and starts the next numbered file. Nothing
         * happens when the current file is empty or missing.
         */
        public synchronized Writer rotateRing() throws IOException {
            synchronized (FileRing.this) {
                ensureInitialized();

                if (mCurrentFileSize == 0) {
                    // Don't create an empty file
                    Log.w(Constants.TAG, "Tried to rotate, but current file is empty, no op");
                    return this;
                }

                if (!doesCurrentFileExist()) {
                    mFileStateChangeListener.onCurrentFileDeleted();
                    return this;
                }

                try {
                    if (this.mOutputStream != null) {
                        this.mOutputStream.close();
                        this.mOutputStream = null;
                    }

                    if (!mOrderedFiles.isEmpty()) {
                        File gzippedFile = mOrderedFiles.getLast();
                        tryGzipFile(gzippedFile);
                    }
                } finally {
                    createNewFile();
                }
                return this;
            }
        }

        /**
         * Attempts to gzip a file. The file should not be locked at the time of this call.
         * If it is successfully gzipped, the uncompressed original file is deleted. If gzipping
         * fails, the partial gzip file is deleted.
         */
        public void tryGzipFile(final File file) {
            // Writes to a sibling named with ".gz" appended, overwriting any earlier one.
            String destZipFile = file.getAbsolutePath() + ".gz";
            byte[] buffer = new byte[1024];
            int length;
            long totalBytesWritten = 0;
            boolean success = false;
            GZIPOutputStream gzos = null;
            FileInputStream input = null;
            try {
                // On failure both streams are closed before rethrowing, so the outer catch only
                // has to log.
                try {
                    FileOutputStream output = new FileOutputStream(destZipFile, false);
                    gzos = new GZIPOutputStream(output, 1024);
                    input = new FileInputStream(file);
                    while ((length = input.read(buffer)) > 0) {
                        gzos.write(buffer, 0, length);
                        totalBytesWritten += length;
                    }
                } catch (Exception e) {
                    if (input != null) {
                        input.close();
                    }
                    if (gzos != null) {
                        gzos.close();
                    }
                    throw e;
                }
                input.close();
                gzos.close();
                success = true;
            } catch (Exception e) {
                Log.w(Constants.TAG, "Exception gzipping file, continuing on", e);
            }
            // Runs whether or not compression worked, so the plain file always leaves the ring.
            cleanUpAfterGzip(success, file, totalBytesWritten);
        }

        /**
         * Deletes the original from the ring and disk first. The ".gz" file is kept only when
         * compression finished and the bytes read equal the original length measured before
         * deletion. For example, a 5000-byte file read as 5000 bytes is kept. Otherwise the
         * compressed file and its timestamp file are removed.
         */
        public void cleanUpAfterGzip(boolean gzippingSuccessful, File file, long totalBytesWritten) {
            long sizeOriginalFile = file.length();
            String originalFileName = file.getName();

            File gzippedFile = new File(file.getAbsolutePath() + ".gz");
            deleteFile(file);

            // This check ensures that the GZIP file was written completely and correctly.
            if (gzippingSuccessful && gzippedFile.exists() &&
                    totalBytesWritten == sizeOriginalFile) {
                // Added as the last entry, so it sits ahead of the file that rotateRing creates
                // next.
                mOrderedFiles.addLast(gzippedFile);
                mRingSize += gzippedFile.length();
                Log.i(Constants.TAG, String.format("Successfully compressed file %s; original " +
                                "size: %d bytes; new size: %d bytes",
                        gzippedFile.getAbsolutePath(), totalBytesWritten, gzippedFile.length()));

                Log.i(Constants.TAG, String.format("New ring size: %d bytes", mRingSize));
            } else {
                Log.w(Constants.TAG, String.format("Failed to gzip file %s; total bytes written: " +
                                "%d; deleting failed gzip file", originalFileName,
                        totalBytesWritten));

                deleteTimestampFile(gzippedFile);
                if (!gzippedFile.delete()) {
                    Log.w(Constants.TAG, "Failed to delete gzip file");
                }
            }
        }

        /**
         * Starts a new file only when there is no plain, existing current file.
         */
        public void updateCurrentFile() throws IOException {
            if (!doesCurrentFileExist()) {
                createNewFile();
            }
        }

        @Override
        public synchronized void close() throws IOException {
            if (this.mOutputStream != null) {
                this.mOutputStream.close();
                this.mOutputStream = null;
            }
        }
    }

    public FileRing(final Context context, final String name) {
        this.mContext = context;
        this.mName = name;
        this.mFileDir = getFileDir();
    }

    /**
     * Initializes file ring.
     */
    private synchronized void ensureInitialized() {
        if (!mIsInitialized) {
            Log.i(Constants.TAG, "File ring not initialized, initializing");
            initialize();
        }
    }

    private File getFileDir() {
        return new File(this.mContext.getFilesDir(), this.mName);
    }


    /**
     * @return The number of a file, such as 4 in "file.4". If the file number cannot be detected,
     * returns null.
     */
    public static Long getFileNum(final File file) {
        if (file != null && file.exists()) {
            Matcher matcher = FILENAME_PATTERN.matcher(file.getName());
            if (matcher.matches()) {
                return Long.valueOf(matcher.group(1));
            }
        }
        return null;
    }

    /**
     *
     * @return The number of a file, such as 4 in "file.4" OR "file.4.gz". If the file number cannot be detected,
     * returns null.
     */
    public static Long getFileNumForDeletedFile(final File file) {
        if (file != null) {
            Matcher matcher = FILENAME_PATTERN.matcher(file.getName());
            if (matcher.matches()) {
                return Long.valueOf(matcher.group(1));
            }
        }
        return null;

    }



    /**
     * Initializes the FileRing class by determining how many files are currently in the ring
     * and what the total ring size is.
     */
    private void initialize() {
        File[] listFiles = this.mFileDir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                File indexFile = new File(dir, filename);

                if (!indexFile.exists()) {
                    Log.w(Constants.TAG,
                            "File does not exist, ignoring " + indexFile.getAbsolutePath());
                    return false;
                }

                if (!indexFile.canWrite()) {
                    Log.w(Constants.TAG,
                            "Cannot write to file, ignoring " + indexFile.getAbsolutePath());
                    return false;
                }

                if (indexFile.isDirectory()) {
                    Log.i(Constants.TAG,
                            "File is a directory, ignoring " + indexFile.getAbsolutePath());
                    return false;
                }

                return FILENAME_PATTERN.matcher(filename).matches();
            }
        });

        // listFiles returns null when the directory is missing or unreadable, and that case is
        // treated as an empty ring.
        if (listFiles == null) {
            Log.e(Constants.TAG, String.format("Failed to load FileRing files for mFileDir.path=%s." +
                    " Using empty list!", this.mFileDir.getAbsolutePath()));
            listFiles = new File[]{};
        }

        sortFileArray(listFiles);


        this.mOrderedFiles = new LinkedList<File>();
        this.mRingSize = 0;
        for (File existingFile : listFiles) {
            this.mRingSize += existingFile.length();
            this.mOrderedFiles.add(existingFile);
            Log.i(Constants.TAG, "Found existing file at " + existingFile.getAbsolutePath());
        }

        Log.i(Constants.TAG, String.format("Found %d files in ring, total size %d bytes",
                this.mOrderedFiles.size(), this.mRingSize));

        // Continue from the most recent file
        if (!mOrderedFiles.isEmpty()) {
            File mostRecentFile = mOrderedFiles.getLast();
            mCurrentFileSize = mostRecentFile.length();
            mCurrentFileNum = getFileNum(mostRecentFile);
        }
        mIsInitialized = true;
    }


    /**
     * Sorts by parsed number rather than by name. A file whose number cannot be read compares as
     * equal to anything.
     */
    private void sortFileArray(File[] listFiles) {
        Arrays.sort(listFiles, new Comparator<File>() { // sort them numerically by number

            @Override
            public int compare(File file1, File file2) {
                Long fileNumber1 = getFileNum(file1);
                Long fileNumber2 = getFileNum(file2);

                if (fileNumber1 == null || fileNumber2 == null) {
                    Log.e(Constants.TAG, String.format("Unexpected failure to match file name " +
                                    "to pattern, f1: %s, f2: %s",
                            file1.getName(), file2.getName()));
                    return 0;
                }

                return fileNumber1.compareTo(fileNumber2);
            }
        });
    }

    /**
     * Only a plain newest file that exists counts as current. Returns null for an empty ring, a
     * compressed newest file, or a deleted one.
     */
    public File getCurrentFile() {
        ensureInitialized();

        if (mOrderedFiles.isEmpty()) {
            return null;
        }

        File currentFile = mOrderedFiles.getLast();

        if (currentFile.getName().endsWith(".gz")) {
            return null;
        }
        if (!currentFile.exists()) {
            return null;
        }
        return currentFile;
    }


    /**
     * Returns a list of existing files, including the newly opened file. Files may be
     * added or deleted to this list. The first file is the oldest and the last file
     * is the newest.
     *
     * @return An ordered list of files
     */
    public List<File> getFiles() {
        // Returns the live list rather than a copy, so later writer changes show up in it.
        ensureInitialized();
        return this.mOrderedFiles;
    }

    /**
     * Deletes a file. The file is removed from the in-memory list of files and from the disk.
     *
     * @param file The file to delete
     * @return Whether the file operation was successful
     */
    public synchronized boolean deleteFile(final File file) {
        ensureInitialized();
        // Check that the file is part of this ring
        if (this.mOrderedFiles.contains(file)) {
            long fileSize = file.length();

            if (file.delete()) {
                this.mRingSize -= fileSize;
                this.mOrderedFiles.remove(file);
                Log.i(Constants.TAG, "Successfully deleted File part of the ring: " + file.getAbsolutePath());
                return true;
            } else {
                Log.e(Constants.TAG, "Failed to delete File part of the ring: " + file.getAbsolutePath());
                // Ensures we don't re-try this again.
                this.mOrderedFiles.remove(file);
                return false;
            }
        } else {
            Log.w(Constants.TAG, "Tried to delete File not part of the ring: " + file.getAbsolutePath());
        }
        return false;
    }

    /**
     * Deletes the oldest file in this ring
     *
     * @return Whether the file operation was successful.
     */
    public boolean deleteOldest() {
        ensureInitialized();
        // getFirst throws NoSuchElementException when the ring is empty.
        File firstFile = this.mOrderedFiles.getFirst();
        return deleteFile(firstFile);
    }

    /**
     * Deletes the file which stores timestamp information for a corresponding
     * EventStore file.
     *
     * @param eventFile The event file whose timestamp file is deleted
     */
    public void deleteTimestampFile(final File eventFile) {
        File timestampFile = this.getTimestampFile(eventFile);
        if (timestampFile.exists()) {
            if (!timestampFile.delete()) {
                Log.e(Constants.TAG, "Failed to delete timestamp file: " + timestampFile.getAbsolutePath());
            }
        } else {
            Log.w(Constants.TAG, "No timestamp file existed for event file: " + eventFile.getAbsolutePath());
        }
    }

    public State getState() {
        ensureInitialized();
        return new State(this.mCurrentFileSize, this.mRingSize);
    }

    /**
     * Pairs an event file with its timestamp file by number. For example, file number 42 maps to
     * "message-timestamps." followed by 42 padded to 19 digits.
     */
    public File getTimestampFile(final File eventFile) {
        String timeStampFileName =
                String.format(Locale.US, MESSAGE_TIMESTAMP_FILENAME_FORMAT, getFileNum(eventFile));

        return new File(getFileDir(), timeStampFileName);
    }

    /**
     * Every call returns the same Writer, and only the first call creates it.
     */
    public Writer openForWriting() throws IOException {
        ensureInitialized();

        synchronized (this) {
            if (this.mWriter == null) {
                this.mWriter = new Writer();
            }

            return this.mWriter;
        }
    }

    /**
     * Drops the current file from the ring if it was deleted, and lets the writer
     * create a new one if needed.
     */
    public void updateCurrentFile() throws IOException {
        if (!mOrderedFiles.isEmpty()) {
            File lastFile = mOrderedFiles.getLast();
            if (!lastFile.exists() && !lastFile.getName().endsWith(".gz")) {
                mOrderedFiles.remove(lastFile);
            }
        }
        Writer writer = this.mWriter;
        if (writer != null) {
            writer.updateCurrentFile();
        }
    }

    /**
     * Sizes captured at the moment getState was called.
     */
    public static class State {
        public final long mFileSize;

        public final long mRingSize;

        public State(final long fileSize, final long ringSize) {
            this.mFileSize = fileSize;
            this.mRingSize = ringSize;
        }
    }

    public boolean doesCurrentFileExist() {
        return getCurrentFile() != null;
    }

    public static class Factory {
        private final Context mContext;

        public Factory(final Context context) {
            this.mContext = context;
        }

        public FileRing create(final String name) {
            return new FileRing(this.mContext, name);
        }
    }

    /**
     * The Writer associated with this file ring
     */
    private Writer mWriter;

    /**
     * Used to set a listener which gets notified of file operations
     *
     * @param fileStateChangeListener The listener to notify
     */
    public void setFileStateChangeListener(IFileStateChangeListener fileStateChangeListener) {
        this.mFileStateChangeListener = fileStateChangeListener;
    }
}
