package com.amazon.avod.playbackclient.debug;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.content.Context;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.CheckBox;

import com.amazon.avod.config.ServiceDebugConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.urlvending.FailoverMode;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.playback.PlaybackExperienceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the state and listeners behind the playback debug options.
 */
public class DebugDialogBuilder {

    /**
     * These run in insertion order each time the dialog is shown and stay registered between
     * shows.
     */
    public final List<Runnable> mOnShowRunnables = new ArrayList<Runnable>();
    public final DebugOptions mDebugOptions = DebugOptions.SingletonHolder.INSTANCE;
    public final ServiceDebugConfig mServiceDebugConfig = ServiceDebugConfig.SingletonHolder.INSTANCE;
    public Context mContext;
    public DiagnosticsController mDiagnosticsController;
    public PlaybackExperienceController mPlaybackExperienceController;
    public List<QualityLevel> mVideoQualityLevels;
    /**
     * Kept between 1 and 600 by the frequency text watcher. It is sent to the controller only
     * while mZigZagEnabled is true; otherwise 0 is sent.
     */
    public int mZigZagInterval = 10;
    public boolean mZigZagEnabled = false;
    /**
     * Spinner positions index into this list, so its order must match the location choices. The
     * first entry is the default.
     */
    public static final List<String> ENDPOINT_LOCATIONS = Arrays.asList("na", "eu", "fe");
    public FailoverMode mFailoverModeOverride;
    /**
     * Keyed by API name. A null value clears that API's override, and only non-null values are
     * rewritten when the location changes.
     */
    public Map<String, String> mOverriddenEndpoints = new HashMap<>();
    public String mServiceEndpointOverrideLocation = ENDPOINT_LOCATIONS.get(0);

    /**
     * Debug display settings, each stored under its own key and defaulting to false. One instance
     * is shared through SingletonHolder.
     */
    public static class DebugOptions extends MediaConfigBase {
        public static class SingletonHolder {
            /**
             * Created on first use of SingletonHolder. Class initialization makes this happen
             * once, even across threads.
             */
            public static final DebugOptions INSTANCE = new DebugOptions();

            private SingletonHolder() {}
        }

        public final ConfigurationValue<Boolean> mShowGraphLinear;
        public final ConfigurationValue<Boolean> mShowGraphLogarithmic;
        public final ConfigurationValue<Boolean> mShowGraphEquiSpaced;
        public final ConfigurationValue<Boolean> mShowText;
        public final ConfigurationValue<Boolean> mShowToast;
        public final ConfigurationValue<Boolean> mShowCdn;
        public final ConfigurationValue<Boolean> mCompactView;
        public final ConfigurationValue<Boolean> mShowQualityScore;
        public final ConfigurationValue<Boolean> mShowInternalState;
        public final ConfigurationValue<Boolean> mShowInternalStateByOverride;

        public DebugOptions() {
            mShowGraphLinear =  newBooleanConfigValue(
                    "PlaybackDiagnostics_showGraphLinear",
                    false,
                    ConfigType.INTERNAL);

            mShowGraphLogarithmic = newBooleanConfigValue(
                    "PlaybackDiagnostics_showLogarithmic",
                    false,
                    ConfigType.INTERNAL);

            mShowGraphEquiSpaced = newBooleanConfigValue(
                    "PlaybackDiagnostics_showEquiSpaced",
                    false,
                    ConfigType.INTERNAL);

            mShowText = newBooleanConfigValue(
                    "PlaybackDiagnostics_showInfoText",
                    false,
                    ConfigType.INTERNAL);

            mShowToast = newBooleanConfigValue(
                    "PlaybackDiagnostics_showDiagnosticToast",
                    false,
                    ConfigType.INTERNAL);

            mShowCdn = newBooleanConfigValue("PlaybackDiagnostic_showDiagnosticCdnGraph", false, ConfigType.INTERNAL);
            mCompactView = newBooleanConfigValue("PlaybackDiagnostic_compactView", false, ConfigType.INTERNAL);
            mShowQualityScore = newBooleanConfigValue("PlaybackDiagnostic_showQualityScore", false, ConfigType.INTERNAL);
            mShowInternalState = newBooleanConfigValue("PlaybackDiagnostic_showInternalState", false, ConfigType.INTERNAL);
            // Unlike the other options, this is a SERVER config value.
            mShowInternalStateByOverride = newBooleanConfigValue(
                    "PlaybackDiagnostic_showInternalState_byOverride",
                    false,
                    ConfigType.SERVER);
        }
    }

    /**
     * Pushes each queued override into ServiceDebugConfig. Entries for unknown APIs, or with a
     * non-null value that is not a network URL, are skipped and leave the old value in place. The
     * entries stay in mOverriddenEndpoints afterwards.
     */
    public final void setEndpointOverrides() {
        for (final Map.Entry<String, String> entry : mOverriddenEndpoints.entrySet()) {
            final String api = entry.getKey();
            final String endpoint = entry.getValue();
            // Only known APIs are updated, and only with a cleared value or a network URL
            if (mServiceDebugConfig.mServerApiSpecificOverrides.containsKey(api)
                    && (endpoint == null || URLUtil.isNetworkUrl(endpoint))) {
                mServiceDebugConfig.mServerApiSpecificOverrides.get(api).updateValue(endpoint);
            }
        }
    }

    /**
     * Helper method for creating an {@link View.OnClickListener} for handling clicks on the various Diagnostics Graph checkboxes.
     * Because the user can only choose one diagnostics graph type (since only one is displayed), this method will cause all
     * other diagnostic checkboxes to be cleared when this one is checked.
     *
     * @param checkBox the checkbox that listens to clicks
     * @param scale the scale which this checkbox will instruct the diagnostics controller to display
     * @param allCheckBoxes a list of all BW graph checkboxes, which will be cleared when this one is checked
     * @param compactViewCheckBox the checkbox holding the compact view setting
     *
     * @return a new {@link View.OnClickListener} which should be used on the checkbox passed into this method
     */
    public final View.OnClickListener createDiagnosticsGraphSwitchListener(
            final CheckBox checkBox, final DiagnosticsController.BandwidthScale scale, final List<CheckBox> allCheckBoxes, final CheckBox compactViewCheckBox) {
        // The controller is captured when the listener is created
        final DiagnosticsController diagnosticsController = mDiagnosticsController;
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Boolean checkOption = true;
                final Boolean uncheckOption = false;

                // Uncheck all options every time a check is made
                mDebugOptions.mShowGraphLogarithmic.updateValue(uncheckOption);
                mDebugOptions.mShowGraphLinear.updateValue(uncheckOption);
                mDebugOptions.mShowGraphEquiSpaced.updateValue(uncheckOption);
                // Compact view is stored on every click, so the graph shown below uses the current
                // state.
                mDebugOptions.mCompactView.updateValue(compactViewCheckBox.isChecked());
                // When the box was just unchecked, all three graph flags stay false, so at most
                // one flag is ever true.
                if (checkBox.isChecked()) {
                    switch(scale) {
                        case LOGARITHMIC:
                            mDebugOptions.mShowGraphLogarithmic.updateValue(checkOption);
                            break;
                        case LINEAR:
                            mDebugOptions.mShowGraphLinear.updateValue(checkOption);
                            break;
                        case EQUISPACED:
                            mDebugOptions.mShowGraphEquiSpaced.updateValue(checkOption);
                            break;
                    }
                }

                if (checkBox.isChecked()) {
                    diagnosticsController.showDiagnosticGraph(scale, compactViewCheckBox.isChecked());

                    //Ensure only one diagnosticsGraph switch can be checked at a time
                    for (CheckBox cb : allCheckBoxes) {
                        if (cb != checkBox) {
                            // setChecked does not fire the other boxes' click listeners, so their
                            // stored flags rely on the reset at the top of this listener.
                            cb.setChecked(false);
                        }
                    }
                } else {
                    diagnosticsController.hideDiagnosticGraph();
                }

            }
        };
    }
}
