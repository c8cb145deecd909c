/*
 * Holds one sorted map whose keys are ordered start times. floorEntry on a time returns the last
 * period that starts at or before it.
 */
package com.amazon.avod.content.smoothstream.manifest.validation;

import java.util.TreeMap;

/**
 * Period layout of a multi-period image (trickplay) stream: the id of each period keyed by its
 * start time in nanoseconds.
 */
public class ImagePeriodView {
    public final TreeMap<Long, String> mPeriodStartTimeToPeriodIdMap = new TreeMap<>();
}
