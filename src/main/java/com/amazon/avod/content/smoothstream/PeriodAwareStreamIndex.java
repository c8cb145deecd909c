package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.PeriodView;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;

/**
 * A StreamIndex whose data can be restricted to a provided PeriodView.
 */
public interface PeriodAwareStreamIndex extends StreamIndex {
    @Override
    int getMaxWidth();

    @Override
    int getMaxHeight();

    @Override
    float getMaxFrameRate();

    @Override
    int getIndex();

    @Override
    int getNumChunks();

    @Override
    double getDisplayAspectRatio();

    /**
     * This returns the view that restricts this index's data, as set through applyPeriodView.
     */
    PeriodView getPeriodView();

    /**
     * Applies the given PeriodView to this stream index.
     *
     * @param periodView Period aware definition of start/end/offset
     * @throws ContentException
     */
    void applyPeriodView(PeriodView periodView) throws ContentException;
}
