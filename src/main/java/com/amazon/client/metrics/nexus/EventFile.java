package com.amazon.client.metrics.nexus;

import java.io.File;
import java.util.List;

/** A stored file of events together with its event count and event timestamps. */
public class EventFile {

  /**
   * This count is not checked against the size of the timestamp list.
   */
  private final int mEventCount;

  private final List<String> mEventTimestamps;

  private final File mFile;

  /**
   * Keeps the given list itself, and getEventTimestamps returns that same list.
   */
  public EventFile(File file, int eventCount, List<String> eventTimestamps) {
    mFile = file;
    mEventCount = eventCount;
    mEventTimestamps = eventTimestamps;
  }

  /** @return the count of events present in this file. */
  public int getEventCount() {
    return mEventCount;
  }

  /** @return the list of timestamps of events present in this file. */
  public List<String> getEventTimestamps() {
    return mEventTimestamps;
  }

  public File getFile() {
    return mFile;
  }
}
