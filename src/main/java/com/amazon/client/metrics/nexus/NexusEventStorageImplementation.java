package com.amazon.client.metrics.nexus;

import static com.amazon.client.metrics.nexus.Constants.TAG;
import static com.amazon.client.metrics.nexus.Constants.UTF8;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Contains the implementation which directly interfaces with the underlying event storage and is
 * responsible for managing the state of files within the event ring.
 */
public class NexusEventStorageImplementation implements IFileStateChangeListener {
  public static final String EVENT_DELIMITER = ",";
  /**
   * A file's events form one JSON document: the first event gets this prefix, later ones a comma,
   * and rotation appends the suffix, e.g. {"events":[e1,e2]}.
   */
  public static final String SUSHI_EVENT_FILE_PREFIX = "{\"events\":[";
  public static final String SUSHI_EVENT_FILE_SUFFIX = "]}";
  private final Context mContext;
  private final FileRing mFileRing;
  private final SharedPreferences mSharedPrefs;
  private final RunContextHolder mRunContextHolder;
  private final String mProducerId;
  private EventWriter mEventWriter;
  private RecordsCountProvider mRecordsCountProvider;

  // lock to synchronize multiple writer requests updating shared preferences for numbers of events
  private final Object mEventCountLock = new Object();
  public static final String PREFIX_EVENT_COUNT_SHARED_PREFS = "nexus-event-counts-";

  private final Executor mExecutor;
  /**
   * Copies pending per-file counts into SharedPreferences under mEventCountLock. The map is
   * cleared only after apply() returns, so if it throws, the entries stay for the next run.
   */
  private final Runnable mUpdateEventCount = new Runnable() {
    @Override
    public void run() {
      SharedPreferences prefs = mContext.getSharedPreferences(PREFIX_EVENT_COUNT_SHARED_PREFS + mProducerId, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      synchronized (mEventCountLock) {
        for (Map.Entry<Long, Integer> entry : mEventCountMap.entrySet()) {
          editor.putInt(String.valueOf(entry.getKey()), entry.getValue());
        }
        try {
          editor.apply();
          mEventCountMap.clear();
        } catch (NullPointerException e) {
          Log.e(TAG, "Failed to save the nexus event count map to SharedPreferences.", e);
        }
      }
    }
  };
  private int mEventCount = 0;
  /**
   * Counts not yet persisted, keyed by event file number. Only the latest count per file is kept,
   * so several queued runs write only that value.
   */
  private final Map<Long, Integer> mEventCountMap = new HashMap<>();

  private NexusEventStorageImplementation(Context context,
                                          Executor executor,
                                          String producerId,
                                          FileRing ring,
                                          RunContextHolder runContextHolder,
                                          RecordsCountProvider.Factory recordsCountProviderFactory) {
    mContext = context;
    mProducerId = producerId;
    mExecutor = executor;
    mFileRing = ring;
    mRunContextHolder = runContextHolder;
    // One preferences file per producer. Each key is an event file number in decimal and its value
    // is that file's event count.
    mSharedPrefs = context.getSharedPreferences(PREFIX_EVENT_COUNT_SHARED_PREFS + mProducerId, Context.MODE_PRIVATE);

    // Resumes counting from the persisted count of the current file, so the prefix and delimiter
    // choice survives a restart. With no parsable current file, counting starts at 0.
    Long fileNum = FileRing.getFileNum(ring.getCurrentFile());
    if (fileNum == null) {
      mEventCount = 0;
    } else {
      mEventCount = mSharedPrefs.getInt(String.valueOf(fileNum), 0);
    }
    mFileRing.setFileStateChangeListener(this);
    mRecordsCountProvider = recordsCountProviderFactory.create(producerId);
  }

  private File getFilesDir() {
    return new File(mContext.getFilesDir(), mProducerId);
  }

  private void writeEventHelper(FileRing.Writer writer, String event)
      throws IOException {
    writer.write(event.getBytes(UTF8));
    // The running count for the current file. writeEvent calls this while holding mEventCountLock,
    // which also guards mEventCountMap.
    mEventCount++;
    Long fileNum = FileRing.getFileNum(mFileRing.getCurrentFile());

    // the event count of the current file is saved to SharedPreferences in the background
    if (fileNum != null) {
      mEventCountMap.put(fileNum, mEventCount);
      mExecutor.execute(mUpdateEventCount);
    }
  }

  /**
   * The suffix must be written before rotating, because after rotateRing the current file is the
   * new one. The count reset makes the next event start a new array.
   */
  private void rotate() throws IOException {
    mFileRing.openForWriting()
        .write(SUSHI_EVENT_FILE_SUFFIX.getBytes(UTF8))
        .rotateRing()
        .close();

    mEventCount = 0;
  }

  /**
   * Contains config parameters to be used while writing an event which includes the following:
   * <ul>
   *     <li>Maximum ring size</li>
   *     <li>Maximum individual file size</li>
   *     <li>Maximum number of events per file</li>
   * </ul>
   */
  public static class Config {
    public final long maxCompressedRingSize;
    public final long maxFileSize;
    public final int maxEventCount;

    public Config(long maxCompressedRingSize,
                  long maxFileSize,
                  int maxEventCount) {
      this.maxCompressedRingSize = maxCompressedRingSize;
      this.maxFileSize = maxFileSize;
      this.maxEventCount = maxEventCount;
    }
  }

  /**
   * An EventWriter is required to write an event to NexusDAL.
   */
  public class EventWriter implements Closeable {
    private final Config mConfig;
    private final FileRing.Writer mFileRingWriter;
    private volatile boolean mIsOpen;
    private FileWriter mEventTimestampWriter;
    private long mCurrentFileNum;


    public EventWriter(Config config) throws IOException {
      mConfig = config;
      mIsOpen = true;
      mFileRingWriter = mFileRing.openForWriting();
      ensureTimestampWriterInitialized();
    }

    private void rotateIfNecessary(FileRing.State state, long eventSize) throws IOException {
      if (!mIsOpen) {
        throw new IllegalStateException("Writer is closed");
      }

      // Rotation happens one event early. With maxEventCount 100 and 99 events written, 99 + 1
      // >= 100 rotates, so a file holds at most 99 events. The size check uses the raw event
      // bytes and does not count the prefix or delimiter.
      if (mEventCount + 1 >= mConfig.maxEventCount) {
        rotate();
      } else if (state.mFileSize + eventSize >= mConfig.maxFileSize) {
        rotate();
      }
    }

    private void ensureWithinMaxSize() {
      FileRing.State state;
      // Deletes oldest files until the ring fits the limit. It throws if the ring is still over
      // the limit with no files left.
      while ((state = mFileRing.getState()).mRingSize > mConfig.maxCompressedRingSize) {
        if (mFileRing.getFiles().isEmpty()) {
          throw new RuntimeException("Ring size exceeded but no files exist in the ring");
        }

        // Taken before deleteOldest so its number can still be read to reset its persisted count.
        File curFile = mFileRing.getFiles().get(0);
        Log.w(TAG, String.format(Locale.US,
            "Deleting oldest event file in ring because maximum ring size exceeded (%d > %d)",
            state.mRingSize,
            mConfig.maxCompressedRingSize));
        mFileRing.deleteOldest();
        clearEventCount(curFile);
      }
    }

    // Opens a timestamp writer for the current event file, replacing any writer of a previous file
    private synchronized void ensureTimestampWriterInitialized() {
      // With no parsable current file, timestamps go to file number 0.
      Long eventFileNumLong = FileRing.getFileNum(mFileRing.getCurrentFile());
      long currentTimestampNum = eventFileNumLong == null ? 0 : eventFileNumLong;

      // Make sure a writer is initialized for the current timestamp file. If we change files, close the old writer
      if (mEventTimestampWriter == null || mCurrentFileNum != currentTimestampNum) {
        if (mEventTimestampWriter != null) {
          try {
            mEventTimestampWriter.close();
          } catch (IOException e) {
            Log.e(TAG, "Exception closing FileWriter for event timestamps", e);
          }
        }

        File mTimestampFile;
        try {
          // Zero-padded to 19 digits, e.g. file 42 gives message-timestamps.0000000000000000042.
          // deleteTimeStampFile and getEventTimestampsForFile build the same name, so all three
          // must match.
          mTimestampFile = new File(getFilesDir(), String.format(Locale.US, "message-timestamps.%019d", currentTimestampNum));
          // Delete the existing file if it exists
          if (mTimestampFile.exists()) {
            // The writer appends, so any leftover file with this number is removed first to keep
            // old timestamps from mixing with new ones.
            mTimestampFile.delete();
          }
          mEventTimestampWriter = new FileWriter(mTimestampFile, true);
          mCurrentFileNum = currentTimestampNum;
        } catch (IOException e) {
          Log.e(TAG, "Exception opening FileWriter for event timestamps", e);
        }
      }
    }

    // This signals that the current event file is no longer going to exist, so the timestamps for it should be deleted and the
    // Event Timestamp Writer should be recreated for the next file
    public void updateCurrentTimestampFile() {
      if (mEventTimestampWriter != null) {
        try {
          mEventTimestampWriter.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      // A null writer makes the next ensureTimestampWriterInitialized open a file for the new
      // current number.
      mEventTimestampWriter = null;
      deleteTimeStampFile(mCurrentFileNum);
    }

    /**
     * Closes the underlying Nexus ring opened for writing.
     *
     * @throws IOException
     */
    @Override
    public void close() throws IOException {

      mIsOpen = false;
      try {
            mFileRingWriter.close();
      } finally {
        if (mEventTimestampWriter != null) {
          mEventTimestampWriter.close();

        }
      }
    }

    /**
     * Does the process of adding an event to the underlying Nexus ring.
     *
     * @param metricEvent metricEvent being appended to the Nexus ring
     * @throws IOException
     */
    public void writeEvent(String metricEvent, String currentTimestamp) throws IOException {
      // Seeding runs before the increment, so the ring's existing events are counted before this
      // one is added.
      syncOnRecordsCountUpgradeIfNecessary();
      mRecordsCountProvider.incrementAckEventsCount();
      if (!mIsOpen) {
        throw new IllegalStateException("Writer is closed");
      }

      if (!mFileRing.doesCurrentFileExist()) {
        updateCurrentFilesState();
      }

      rotateIfNecessary(mFileRing.getState(), metricEvent.getBytes(UTF8).length);

      // A count of 0 means this event opens a new file and needs the JSON prefix. Any later event
      // needs a leading comma.
      if (mEventCount == 0) {
        metricEvent = SUSHI_EVENT_FILE_PREFIX + metricEvent;
      } else if (mEventCount > 0) {
        metricEvent = EVENT_DELIMITER + metricEvent;
      }

      synchronized(mEventCountLock) {
        // Checked again under the lock because the current file may have been deleted since the
        // first check.
        if (!mFileRing.doesCurrentFileExist()) {
          updateCurrentFilesState();
        }

        writeEventHelper(mFileRingWriter, metricEvent);
        // Runs after the write because a rotation may have changed the current file number.
        // Timestamp line n belongs to event n of that file.
        ensureTimestampWriterInitialized();


        if (mEventTimestampWriter != null) {
          mEventTimestampWriter.write(currentTimestamp + "\n");
          // Flushed for each event so the timestamp line count matches the events written even if
          // the process stops.
          mEventTimestampWriter.flush();
        }
      }

      // Pruning runs after the write, so the ring can exceed the limit briefly.
      ensureWithinMaxSize();
    }
  }

  /**
   * Called when the writer at the top-level is requesting to update it's writer context data.
   *
   * @param runContext new run context to be updated in this writer's record context provider.
   */
  public void updateContext(MutableContext runContext) {
    // The current file is closed out before the context changes, so one file never holds events
    // from two contexts.
    if (mEventCount > 0) {
      try {
        rotate();
      } catch(IOException e) {
        Log.e(TAG, "IOException writing Sushi suffix to file.", e);
      }
    }

    mRunContextHolder.updateContext(runContext);
  }

  /**
   * Returns the event writer for the underlying Nexus ring, creating it on first use.
   *
   * @param config config to be used for writing events
   *
   * @return an {@link EventWriter} which will be used to add an event to the underlying Nexus ring
   * @throws IOException
   */
  public EventWriter openForWriting(Config config) throws IOException {
    // One writer per instance. Config passed on later calls is ignored.
    if(mEventWriter == null){
      mEventWriter = new EventWriter(config);
    }

    return mEventWriter;
  }

  // Seeds the records counter with the events in the ring if it hasn't been upgraded yet
  private void syncOnRecordsCountUpgradeIfNecessary() {
    // Runs only until the provider reports the upgrade done. Files are matched with
    // getFileNumForDeletedFile, unlike the upload path.
    if (!mRecordsCountProvider.isUpgraded()) {
      List<File> files = mFileRing.getFiles();
      ArrayList<EventFile> validFiles = new ArrayList<>(files.size());

      Log.i(TAG, String.format(Locale.US, "Found %d event files to upload", files.size()));
      long numEvents = 0L;

      // Create mapping of file number to event count
      Map<String, ?> eventCountMap = mContext.getSharedPreferences(
              PREFIX_EVENT_COUNT_SHARED_PREFS + mProducerId, Context.MODE_PRIVATE)
              .getAll();

      for (File file : files) {
        Long fileNum = FileRing.getFileNumForDeletedFile(file);
        if (fileNum != null) {
          EventFile eventFile = getEventFileFromFile(fileNum, file, eventCountMap);
          validFiles.add(eventFile);
        }
      }
      for (EventFile eventFile : validFiles) {
        numEvents += eventFile.getEventCount();
      }

      mRecordsCountProvider.onUpgradeSyncFileRingWithRecordCounter(numEvents);
    }
  }

  /**
   * Get the list of files in the ring which contain events which are ready to be uploaded.
   *
   * @throws IOException
   */
  public List<EventFile> getEventFilesForUpload() throws IOException {
    syncOnRecordsCountUpgradeIfNecessary();
    if (!mFileRing.doesCurrentFileExist()) {
      updateCurrentFilesState();
    }

    // the current file is left out of the upload unless rotating it failed
    boolean isUnique = true;
    if (mEventCount > 0) {
      try {
        rotate();
      } catch (IOException e) {
        Log.w(TAG, "Failed to rotate file ring, some of the most recent events may not be uploaded; "
            + "producerId=" + mProducerId, e);
        isUnique = false;
      }
    }

    List<File> files = mFileRing.getFiles();
    if (files.isEmpty()) {
      return Collections.emptyList();
    }

    if (isUnique) {
      files = files.subList(0, files.size() - 1);
    }

    ArrayList<EventFile> validFiles = new ArrayList<>(files.size());

    Log.i(TAG, String.format(Locale.US, "Found %d event files to upload", files.size()));

    // Create mapping of file number to event count
    Map<String, ?> eventCountMap = mContext.getSharedPreferences(PREFIX_EVENT_COUNT_SHARED_PREFS + mProducerId, Context.MODE_PRIVATE).getAll();

    for(Iterator<File> it = files.iterator(); it.hasNext(); ) {
      File file = it.next();
      Long fileNum = FileRing.getFileNum(file);

      if (fileNum != null) {
        EventFile eventFile = getEventFileFromFile(fileNum, file, eventCountMap);
        validFiles.add(eventFile);
      } else {
        // A file whose number cannot be parsed is dropped from the result, and the timestamp file
        // that matches its number is deleted.
        it.remove();
        updateGzipFilesState(file);
      }
    }
    return validFiles;
  }

  public UploadFileRingState getUploadFileRingState() throws IOException {
    List<EventFile> filesForUpload = getEventFilesForUpload();
    long ackCount = mRecordsCountProvider.getNumberOfAckMessages();
    return new UploadFileRingState(ackCount, filesForUpload);
  }

  private void updateCurrentFilesState() throws IOException {
    this.mEventCount = 0;
    mFileRing.updateCurrentFile();
    if (mEventWriter != null) {
      mEventWriter.updateCurrentTimestampFile();
    }
  }

  @Override
  public void onCurrentFileDeleted() throws IOException {
    updateCurrentFilesState();
  }

  // Drops the timestamp file belonging to a file that no longer has a valid event file number
  private void updateGzipFilesState(File file) {
    Long fileNum = FileRing.getFileNumForDeletedFile(file);
    if (fileNum != null) {
      deleteTimeStampFile(fileNum);
    }
  }

  private EventFile getEventFileFromFile(long fileNum, File file, Map<String, ?> eventCountMap) {
    int eventCount;
    Object value = eventCountMap.get(String.valueOf(fileNum));
    List<String> timestamps = new ArrayList<>();

    // Get the event timestamps
    try {
      timestamps.addAll(getEventTimestampsForFile(fileNum));
    } catch (IOException e) {
      Log.w(TAG, "Unable to get event timestamps for file: " + file.getAbsolutePath());
    }
    // If no Integer count is stored for the file, the number of timestamp lines is used instead.
    // The warning fires only when that fallback is non-zero.
    if (!(value instanceof Integer)) {
      if (timestamps.size() > 0) {
        Log.w(TAG, "Unable to get event count for file: " + file.getAbsolutePath());
      }

      eventCount = timestamps.size();
    } else {
      eventCount = (int) value;
    }

    return new EventFile(file, eventCount, timestamps);
  }

  public void deleteFile(File file) {
    Long fileNum = FileRing.getFileNum(file);
    if (fileNum != null) {
      // Delete timestamp file before the event file
      deleteTimeStampFile(fileNum);
      mFileRing.deleteFile(file);
    } else {
      Log.w(TAG, "Tried to delete file that doesn't exists anymore or has malformed name.");
    }
  }

  public void deleteTimeStampFile(Long fileNum) {
    File timestampFile = new File(getFilesDir(), String.format(Locale.US, "message-timestamps.%019d", fileNum));
    if (timestampFile.exists()) {
      if (!timestampFile.delete()) {
        Log.e(TAG, "Failed to delete timestamp file: " + timestampFile.getAbsolutePath());
      }
    } else {
      Log.w(TAG, "No timestamp file existed for event file number: "+ fileNum);
    }
  }

  private List<String> getEventTimestampsForFile(long fileNumber) throws IOException {
    List<String> timestamps = new ArrayList<>();
    File timestampFile = new File(getFilesDir(), String.format(Locale.US, "message-timestamps.%019d", fileNumber));

    if (timestampFile.exists()) {
      BufferedReader br = null;
      try {
        br = new BufferedReader(new FileReader(timestampFile));
        String line;
        while ((line = br.readLine()) != null) {
          // Blank lines are skipped, so the trailing newline after each timestamp adds no entry.
          if (!line.isEmpty()) {
            timestamps.add(line);
          }
        }

        if (timestamps.isEmpty()) {
          Log.i(TAG, String.format(Locale.US, "No timestamps found for file number %d", fileNumber));
        }
      } finally {
        if (br != null) {
          try {
            br.close();
          } catch (IOException e) {
            Log.w(TAG, "Failed to close the timestamps file", e);
          }
        }
      }
    } else {
      Log.e(TAG, "Missing timestamp file for file number: " + fileNumber);
    }
    return timestamps;
  }

  private void clearEventCount(File file) {
    Long fileNum = FileRing.getFileNum(file);
    if (fileNum != null) {
      // The count is set to 0 rather than removed, so the key stays in the preferences.
      mSharedPrefs.edit().putInt(String.valueOf(fileNum), 0).apply();
    } else {
      Log.e(TAG, "Trying to clearEventCount for a file that doesn't exist or has a malformed name");
    }
  }


  public static class Factory {
    private final Context mContext;
    private final Executor mExecutor;
    private final FileRing.Factory mFileRingFactory;
    private final RecordsCountProvider.Factory mRecordsCountProviderFactory;

    public Factory(Context context, Executor executor, FileRing.Factory fileRingFactory, RecordsCountProvider.Factory fileRingStateProviderFactory) {
      mContext = context;
      mExecutor = executor;
      mFileRingFactory = fileRingFactory;
      mRecordsCountProviderFactory = fileRingStateProviderFactory;
    }

    /**
     * Each producer gets its own FileRing, and its timestamp files live in filesDir/producerId.
     */
    public NexusEventStorageImplementation create(String producerId, RunContextHolder runContextHolder) {
      return new NexusEventStorageImplementation(
          mContext,
          mExecutor,
          producerId,
          mFileRingFactory.create(producerId),
          runContextHolder,
          mRecordsCountProviderFactory);
    }
  }
}
