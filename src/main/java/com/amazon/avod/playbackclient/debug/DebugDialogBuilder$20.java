package com.amazon.avod.playbackclient.debug;

import android.view.View;
import android.widget.AdapterView;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;

public class DebugDialogBuilder$20 implements AdapterView.OnItemSelectedListener {
    public final DebugDialogBuilder builder;

    public DebugDialogBuilder$20(DebugDialogBuilder builder) {
        this.builder = builder;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        QualityLevel selectedQualityLevel = null;
        // Position 0 is the automatic quality entry
        int adjustedPosition = position - 1;
        // Positions 1..n map to indexes 0..n-1, so position 3 selects index 2. With no levels
        // loaded, null is sent, the same as automatic.
        if (adjustedPosition >= 0 && builder.mVideoQualityLevels != null) {
            selectedQualityLevel = builder.mVideoQualityLevels.get(adjustedPosition);
        }
        builder.mPlaybackExperienceController.overrideVideoQuality(selectedQualityLevel);
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
