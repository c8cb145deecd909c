/*
 * Lets a user choose the video quality from an Android Spinner. initialize fills the spinner with
 * the filtered snapshot the base class builds, and selectQuality returns whatever item the spinner
 * currently has selected. It ignores the selection state and the available bandwidth.
 */
package com.amazon.avod.content.smoothstream.quality.override;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;

/**
 * Use a {@link Spinner} to allow users to choose quality levels to play
 */
public class UserControlledQualityPicker extends OverrideQualityPickerBase {
    public final Spinner mQualityPickerSpinner;


    public UserControlledQualityPicker(final QualityLevelClamperFactory qualityLevelClamperFactory,
                                       final Spinner qualityPickerSpinner) {
        super(qualityLevelClamperFactory);
        mQualityPickerSpinner = qualityPickerSpinner;
    }

    @Override
    public void initialize(final ContentSessionContext contentSessionContext) {
        // The base initialize must run first, since it fills mFilteredSortedVideoQualityLevels,
        // which the adapter then displays.
        super.initialize(contentSessionContext);
        final ArrayAdapter<QualityLevel> spinnerArrayAdapter = new ArrayAdapter<QualityLevel>(
                mQualityPickerSpinner.getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                mFilteredSortedVideoQualityLevels);
        mQualityPickerSpinner.setAdapter(spinnerArrayAdapter);
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState state,
                                      final QualityLevel availableBandwidth) {
        // The cast holds because the adapter was given only QualityLevel items. The result is null
        // when the spinner has no selected item.
        return (QualityLevel)mQualityPickerSpinner.getSelectedItem();
    }

}
