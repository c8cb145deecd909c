/*
 * Holds the state behind a playback debug panel and supplies the listeners that turn widget events
 * into config updates and controller calls. Overlay checkboxes write Boolean settings on the
 * shared DebugOptions singleton and then show or hide the matching DiagnosticsController view.
 * Failover, zig-zag, speed and quality widgets call the PlaybackExperienceController held in a
 * builder field. Endpoint overrides are staged in mOverriddenEndpoints and pushed into
 * ServiceDebugConfig by setEndpointOverrides. The controller fields must be assigned before any
 * listener that dereferences them fires, and queued runnables run each time the dialog is shown.
 */
package com.amazon.avod.playbackclient.debug;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amazon.avod.config.ServiceDebugConfig;
import com.amazon.avod.content.QATriggerManifestSimulation;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.urlvending.FailoverMode;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.util.DLog;
import com.google.common.base.Enums;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds the state and listeners behind the playback debug options.
 */
public class DebugDialogBuilder {

    /**
     * Tasks run in insertion order by OnShowRunnablesListener every time the dialog is shown; they
     * are never removed, so a dialog shown twice runs them twice.
     */
    public final List<Runnable> mOnShowRunnables = new ArrayList<Runnable>();
    /**
     * One instance shared by every builder and listener, so a setting written from one dialog is
     * what the next one reads.
     */
    public final DebugOptions mDebugOptions = DebugOptions.SingletonHolder.INSTANCE;
    /**
     * Shared singleton holding the per-API endpoint overrides and the override-user flag that the
     * endpoint listeners write.
     */
    public final ServiceDebugConfig mServiceDebugConfig = ServiceDebugConfig.SingletonHolder.INSTANCE;
    public Context mContext;
    /**
     * Read once when createDiagnosticsGraphSwitchListener builds a listener, so it must be
     * assigned before that call; the other listener classes receive it through their constructors.
     */
    public DiagnosticsController mDiagnosticsController;
    /**
     * Dereferenced at click time by the failover, zig-zag, speed and quality listeners, so it must
     * be non-null before any of those widgets can fire.
     */
    public PlaybackExperienceController mPlaybackExperienceController;
    /**
     * Index i here matches quality picker position i + 1, because position 0 is the automatic
     * entry; null leaves only the automatic choice usable.
     */
    public List<QualityLevel> mVideoQualityLevels;
    /**
     * Value sent to setFailoverZigZagSpeed while zig-zag is enabled; ZigZagFrequencyWatcher keeps
     * it within 1 to 600.
     */
    public int mZigZagInterval = 10;
    /**
     * While false, a speed of 0 is sent instead of the interval, whatever the interval holds.
     */
    public boolean mZigZagEnabled = false;
    /**
     * Order matches the location picker positions read by EndpointLocationSelectedListener; the
     * first entry is the starting location.
     */
    public static final List<String> ENDPOINT_LOCATIONS = Arrays.asList("na", "eu", "fe");
    /**
     * Null until a mode is picked or when the picked name matches no FailoverMode constant; passed
     * as-is to every manual failover trigger.
     */
    public FailoverMode mFailoverModeOverride;
    /**
     * Maps an API name to its staged endpoint; a null value marks a cleared override, which
     * setEndpointOverrides still pushes so the config value is reset.
     */
    public Map<String, String> mOverriddenEndpoints = new HashMap<>();
    public String mServiceEndpointOverrideLocation = ENDPOINT_LOCATIONS.get(0);

    /**
     * Boolean settings behind each diagnostics overlay, all defaulting to false. At most one of
     * the three graph-scale flags is left true after a graph checkbox click, because that listener
     * clears all three before setting one.
     */
    public static class DebugOptions extends MediaConfigBase {
        /**
         * The instance is created when this holder class is first initialised, which the JVM
         * performs once and thread-safely.
         */
        public static class SingletonHolder {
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
            // Unlike the other settings this one is declared with the SERVER config type rather
            // than INTERNAL.
            mShowInternalStateByOverride = newBooleanConfigValue(
                    "PlaybackDiagnostic_showInternalState_byOverride",
                    false,
                    ConfigType.SERVER);
        }
    }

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
        // The returned listener reads the checkbox state after the click has toggled it, so
        // isChecked reflects the new state.
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Boxed because updateValue takes a Boolean.
                final Boolean checkOption = true;
                final Boolean uncheckOption = false;

                // Uncheck all options every time a check is made
                mDebugOptions.mShowGraphLogarithmic.updateValue(uncheckOption);
                mDebugOptions.mShowGraphLinear.updateValue(uncheckOption);
                mDebugOptions.mShowGraphEquiSpaced.updateValue(uncheckOption);
                // The compact flag is synced on every graph click so the graph shown below uses
                // the current compact choice even if the compact box changed without a redraw.
                mDebugOptions.mCompactView.updateValue(compactViewCheckBox.isChecked());
                // When the box was just unchecked none of the three flags is set again, so all
                // stay false; unchecking LINEAR leaves every scale flag false and hides the graph
                // below.
                if (checkBox.isChecked()) {
                    // A scale other than these three sets no flag, yet the graph is still shown
                    // below.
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
                            cb.setChecked(false);
                        }
                    }
                } else {
                    // Hiding happens regardless of which scale was unchecked, since only one graph
                    // is displayed at a time.
                    diagnosticsController.hideDiagnosticGraph();
                }

            }
        };
    }

    /**
     * Redraws the current graph with the new compact setting: it hides the graph, then re-shows
     * the first scale whose flag is set, checked in the order linear, logarithmic, equispaced.
     * With no scale flag set the graph stays hidden.
     */
    public static class CompactViewClickListener implements View.OnClickListener {
        public final DebugDialogBuilder builder;
        public final CheckBox checkBox;
        public final DiagnosticsController diagnosticsController;

        public CompactViewClickListener(DebugDialogBuilder builder, CheckBox checkBox, DiagnosticsController diagnosticsController) {
            this.builder = builder;
            this.checkBox = checkBox;
            this.diagnosticsController = diagnosticsController;
        }

        public void onClick(View v) {
            builder.mDebugOptions.mCompactView.updateValue(checkBox.isChecked());
            diagnosticsController.hideDiagnosticGraph();
            if (builder.mDebugOptions.mShowGraphLinear.getValue().booleanValue()) {
                diagnosticsController.showDiagnosticGraph(DiagnosticsController.BandwidthScale.LINEAR, checkBox.isChecked());
            } else if (builder.mDebugOptions.mShowGraphLogarithmic.getValue().booleanValue()) {
                diagnosticsController.showDiagnosticGraph(DiagnosticsController.BandwidthScale.LOGARITHMIC, checkBox.isChecked());
            } else if (builder.mDebugOptions.mShowGraphEquiSpaced.getValue().booleanValue()) {
                diagnosticsController.showDiagnosticGraph(DiagnosticsController.BandwidthScale.EQUISPACED, checkBox.isChecked());
            }
        }
    }

    /**
     * Persists the info-text flag, then shows or hides the diagnostic info string to match the
     * checkbox.
     */
    public static class ShowInfoTextClickListener implements View.OnClickListener {
        public final DebugDialogBuilder builder;
        public final CheckBox checkBox;
        public final DiagnosticsController diagnosticsController;

        public ShowInfoTextClickListener(DebugDialogBuilder builder, CheckBox checkBox, DiagnosticsController diagnosticsController) {
            this.builder = builder;
            this.checkBox = checkBox;
            this.diagnosticsController = diagnosticsController;
        }

        public void onClick(View v) {
            builder.mDebugOptions.mShowText.updateValue(checkBox.isChecked());
            if (checkBox.isChecked()) {
                diagnosticsController.showDiagnosticInfoString();
            } else {
                diagnosticsController.hideDiagnosticInfoString();
            }
        }
    }

    /**
     * Persists the CDN graph flag, then shows or hides the CDN graph to match the checkbox.
     */
    public static class ShowCdnGraphClickListener implements View.OnClickListener {
        public final DebugDialogBuilder builder;
        public final CheckBox checkBox;
        public final DiagnosticsController diagnosticsController;

        public ShowCdnGraphClickListener(DebugDialogBuilder builder, CheckBox checkBox, DiagnosticsController diagnosticsController) {
            this.builder = builder;
            this.checkBox = checkBox;
            this.diagnosticsController = diagnosticsController;
        }

        public void onClick(View v) {
            builder.mDebugOptions.mShowCdn.updateValue(checkBox.isChecked());
            if (checkBox.isChecked()) {
                diagnosticsController.showDiagnosticCdnGraph();
            } else {
                diagnosticsController.hideDiagnosticCdnGraph();
            }
        }
    }

    /**
     * Persists the internal-state flag, then shows or hides the internal state view to match the
     * checkbox.
     */
    public static class ShowInternalStateClickListener implements View.OnClickListener {
        public final DebugDialogBuilder builder;
        public final CheckBox checkBox;
        public final DiagnosticsController diagnosticsController;

        public ShowInternalStateClickListener(DebugDialogBuilder builder, CheckBox checkBox, DiagnosticsController diagnosticsController) {
            this.builder = builder;
            this.checkBox = checkBox;
            this.diagnosticsController = diagnosticsController;
        }

        public void onClick(View v) {
            builder.mDebugOptions.mShowInternalState.updateValue(checkBox.isChecked());
            if (checkBox.isChecked()) {
                diagnosticsController.showInternalState();
            } else {
                diagnosticsController.hideInternalState();
            }
        }
    }

    /**
     * Persists the toast flag, then shows or hides the diagnostic toast to match the checkbox.
     */
    public static class ShowToastClickListener implements View.OnClickListener {
        public final DebugDialogBuilder builder;
        public final CheckBox checkBox;
        public final DiagnosticsController diagnosticsController;

        public ShowToastClickListener(DebugDialogBuilder builder, CheckBox checkBox, DiagnosticsController diagnosticsController) {
            this.builder = builder;
            this.checkBox = checkBox;
            this.diagnosticsController = diagnosticsController;
        }

        public void onClick(View v) {
            builder.mDebugOptions.mShowToast.updateValue(checkBox.isChecked());
            if (checkBox.isChecked()) {
                diagnosticsController.showDiagnosticToast();
            } else {
                diagnosticsController.hideDiagnosticToast();
            }
        }
    }

    /**
     * Triggers a CDN failover using the failover mode picked at click time, so a later mode
     * selection applies to the next click; a null mode is passed through unchanged.
     */
    public static class CdnFailoverClickListener implements View.OnClickListener {
        public final DebugDialogBuilder builder;

        public CdnFailoverClickListener(DebugDialogBuilder builder) {
            this.builder = builder;
        }

        public void onClick(View v) {
            builder.mPlaybackExperienceController.manuallyTriggerFailover(FailoverType.CDN, builder.mFailoverModeOverride);
        }
    }

    /**
     * Triggers a manifest service failover with the currently selected failover mode, which may be
     * null.
     */
    public static class ManifestServiceFailoverClickListener implements View.OnClickListener {
        public final DebugDialogBuilder builder;

        public ManifestServiceFailoverClickListener(DebugDialogBuilder builder) {
            this.builder = builder;
        }

        public void onClick(View v) {
            builder.mPlaybackExperienceController.manuallyTriggerFailover(FailoverType.MANIFEST_SERVICE, builder.mFailoverModeOverride);
        }
    }

    /**
     * Triggers an origin failover with the currently selected failover mode, which may be null.
     */
    public static class OriginFailoverClickListener implements View.OnClickListener {
        public final DebugDialogBuilder builder;

        public OriginFailoverClickListener(DebugDialogBuilder builder) {
            this.builder = builder;
        }

        public void onClick(View v) {
            builder.mPlaybackExperienceController.manuallyTriggerFailover(FailoverType.ORIGIN, builder.mFailoverModeOverride);
        }
    }

    /**
     * Switches the panel from the launch diagnostics layout to the live diagnostics layout.
     */
    public static class ShowLiveDiagnosticsClickListener implements View.OnClickListener {
        public final LinearLayout launchDiagnosticLayout;
        public final LinearLayout liveDiagnosticLayout;

        public ShowLiveDiagnosticsClickListener(DebugDialogBuilder builder, LinearLayout launchDiagnosticLayout,
                LinearLayout liveDiagnosticLayout) {
            this.launchDiagnosticLayout = launchDiagnosticLayout;
            this.liveDiagnosticLayout = liveDiagnosticLayout;
        }

        public void onClick(View v) {
            // Only the live diagnostics layout stays on screen.
            this.launchDiagnosticLayout.setVisibility(View.GONE);
            this.liveDiagnosticLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches the panel from the live diagnostics layout back to the launch diagnostics layout.
     */
    public static class ShowLaunchDiagnosticsClickListener implements View.OnClickListener {
        public final LinearLayout liveDiagnosticLayout;
        public final LinearLayout launchDiagnosticLayout;

        public ShowLaunchDiagnosticsClickListener(DebugDialogBuilder builder, LinearLayout liveDiagnosticLayout,
                LinearLayout launchDiagnosticLayout) {
            this.liveDiagnosticLayout = liveDiagnosticLayout;
            this.launchDiagnosticLayout = launchDiagnosticLayout;
        }

        public void onClick(View v) {
            // This mirrors the live button: GONE hides the live layout and VISIBLE brings the
            // launch layout back.
            this.liveDiagnosticLayout.setVisibility(View.GONE);
            this.launchDiagnosticLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With an interval of 10, checking the box sends 10 to setFailoverZigZagSpeed and unchecking
     * sends 0; the stored interval itself is kept for the next enable.
     */
    public static class ZigZagEnabledChangeListener implements CompoundButton.OnCheckedChangeListener {
        public final DebugDialogBuilder builder;

        public ZigZagEnabledChangeListener(DebugDialogBuilder builder) {
            this.builder = builder;
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            builder.mZigZagEnabled = isChecked;
            builder.mPlaybackExperienceController.setFailoverZigZagSpeed(builder.mZigZagEnabled ? builder.mZigZagInterval : 0);
        }
    }

    /**
     * Only afterTextChanged acts; the other two callbacks are empty because the full text is all
     * that is needed.
     */
    public static class ZigZagFrequencyWatcher implements TextWatcher {
        public final DebugDialogBuilder builder;
        public final EditText zigZagFrequency;

        public ZigZagFrequencyWatcher(DebugDialogBuilder builder, EditText zigZagFrequency) {
            this.builder = builder;
            this.zigZagFrequency = zigZagFrequency;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Parses the whole field, clamps it, and sends the result on every edit. "900" becomes 600
         * and the field is rewritten to "600"; "abc" parses to nothing, clamps to 1 and is
         * rewritten to "1"; an empty field also gives 1 but is left empty.
         */
        public void afterTextChanged(Editable s) {
            int enteredNumber = 0;
            try {
                enteredNumber = Integer.parseInt(s.toString());
            } catch (NumberFormatException e) {
                // Not a number; the interval falls back to the minimum below
            }
            // Clamps to the range 1 to 600, so 0, negative and unparsable input all end at 1.
            builder.mZigZagInterval = Math.max(1, Math.min(600, enteredNumber));
            // The length check lets the user clear the field without it refilling. Rewriting the
            // text calls this method again, but the new text parses to the clamped value, so the
            // second pass does not rewrite and the recursion stops.
            if (builder.mZigZagInterval != enteredNumber && s.length() > 0) {
                this.zigZagFrequency.setText(String.valueOf(builder.mZigZagInterval));
            }
            // Sent on every edit, so the new interval takes effect immediately while zig-zag is
            // enabled.
            builder.mPlaybackExperienceController.setFailoverZigZagSpeed(builder.mZigZagEnabled ? builder.mZigZagInterval : 0);
        }
    }

    public static class PlaybackSpeedChangeListener implements SeekBar.OnSeekBarChangeListener {
        public final DebugDialogBuilder builder;
        public final TextView playbackSpeedValue;

        public PlaybackSpeedChangeListener(DebugDialogBuilder builder, TextView playbackSpeedValue) {
            this.builder = builder;
            this.playbackSpeedValue = playbackSpeedValue;
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress 0..100 maps to a speed of 0.5..2.0
            float speed = (1.5f * (((float) progress) / 100.0f)) + 0.5f;
            // For example progress 50 gives 1.5 * 0.5 + 0.5 = 1.25, progress 0 gives 0.5 and
            // progress 100 gives 2.0.
            DLog.logf("Setting playback speed to %s", Float.valueOf(speed));
            builder.mPlaybackExperienceController.setPlaybackSpeed(speed);
            // The label shows the float's plain string form, such as "1.25".
            this.playbackSpeedValue.setText(String.valueOf(speed));
        }
    }

    /**
     * Applies a new endpoint location to every active override and pushes the result into the
     * service config, then resets every supported API label.
     */
    public static class EndpointLocationSelectedListener implements AdapterView.OnItemSelectedListener {
        public final DebugDialogBuilder builder;
        public final LinearLayout endpointOverridesList;

        public EndpointLocationSelectedListener(DebugDialogBuilder builder, LinearLayout endpointOverridesList) {
            this.builder = builder;
            this.endpointOverridesList = endpointOverridesList;
        }

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The picker position must lie within ENDPOINT_LOCATIONS, or get throws
            // IndexOutOfBoundsException.
            builder.mServiceEndpointOverrideLocation = DebugDialogBuilder.ENDPOINT_LOCATIONS.get(position);
            // Only active overrides are rebuilt with the new location; cleared (null) ones stay
            // null. Calling put on a key that already exists does not structurally modify a
            // HashMap, so this loop does not throw ConcurrentModificationException.
            for (Map.Entry<String, String> entry : builder.mOverriddenEndpoints.entrySet()) {
                if (entry.getValue() != null) {
                    builder.mOverriddenEndpoints.put(entry.getKey(), Joiner.on("").join("https://", Joiner.on('.').join(builder.mServiceEndpointOverrideLocation, "api.test-service.example")));
                }
            }
            builder.setEndpointOverrides();
            // Each supported API needs a TextView tagged with its name inside the list;
            // findViewWithTag returns null otherwise and the cast-and-set throws
            // NullPointerException.
            for (String api : builder.mServiceDebugConfig.mSupportedDebugAPIs) {
                // No overridden endpoint is reported back, so each label shows the default
                ((TextView) endpointOverridesList.findViewWithTag(api)).setText("<Default>");
            }
        }

        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    /**
     * Maps a picker position to a FailoverMode by name; modes must list the picker entries as
     * Strings in the same order.
     */
    public static class FailoverModeSelectedListener implements AdapterView.OnItemSelectedListener {
        public final DebugDialogBuilder builder;
        public final List modes;

        public FailoverModeSelectedListener(DebugDialogBuilder builder, List modes) {
            this.builder = builder;
            this.modes = modes;
        }

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Enums.getIfPresent returns absent for a name that is not a constant, so picking such
            // an entry sets the override to null.
            builder.mFailoverModeOverride = Enums.getIfPresent(FailoverMode.class, (String) modes.get(position)).orNull();
        }

        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    /**
     * Maps picker positions to manifest simulation actions: 0 clears the action with a false flag,
     * 1 to 4 set a fixed action with true, and any other position logs an error and leaves the
     * previous action in place.
     */
    public static class ManifestSimulationSelectedListener implements AdapterView.OnItemSelectedListener {
        public ManifestSimulationSelectedListener(DebugDialogBuilder builder) {
        }

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    QATriggerManifestSimulation.getInstance().setIntentAction(null, false);
                    return;
                case 1:
                    QATriggerManifestSimulation.getInstance().setIntentAction("singleCDN", true);
                    return;
                case 2:
                    QATriggerManifestSimulation.getInstance().setIntentAction("multipleCDN", true);
                    return;
                case 3:
                    QATriggerManifestSimulation.getInstance().setIntentAction("singleOrigin", true);
                    return;
                case 4:
                    QATriggerManifestSimulation.getInstance().setIntentAction("multipleOrigin", true);
                    return;
                default:
                    DLog.errorf("Unsupported intent action");
                    return;
            }
        }

        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    public static class VideoQualitySelectedListener implements AdapterView.OnItemSelectedListener {
        public final DebugDialogBuilder builder;

        public VideoQualitySelectedListener(DebugDialogBuilder builder) {
            this.builder = builder;
        }

        /**
         * Position 3 selects mVideoQualityLevels.get(2), while position 0 or a null list sends
         * null to overrideVideoQuality; a position past the list's end throws
         * IndexOutOfBoundsException.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            QualityLevel selectedQualityLevel = null;
            // Position 0 is the automatic quality entry
            int adjustedPosition = position - 1;
            if (adjustedPosition >= 0 && builder.mVideoQualityLevels != null) {
                selectedQualityLevel = builder.mVideoQualityLevels.get(adjustedPosition);
            }
            builder.mPlaybackExperienceController.overrideVideoQuality(selectedQualityLevel);
        }

        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    /**
     * Runs the builder's queued runnables on the thread delivering the show event, in list order;
     * an exception from one stops those after it.
     */
    public static class OnShowRunnablesListener implements DialogInterface.OnShowListener {
        public final DebugDialogBuilder builder;

        public OnShowRunnablesListener(DebugDialogBuilder builder) {
            this.builder = builder;
        }

        public void onShow(DialogInterface dialog) {
            for (Runnable runnable : builder.mOnShowRunnables) {
                runnable.run();
            }
        }
    }

    /**
     * Persists the quality score flag, then shows or hides the quality score graph to match the
     * checkbox.
     */
    public static final class ShowQualityScoreClickListener implements View.OnClickListener {
        public final DebugDialogBuilder mDebugDialogBuilder;
        public final CheckBox mCheckBox;
        public final DiagnosticsController mDiagnosticsController;

        public ShowQualityScoreClickListener(DebugDialogBuilder debugDialogBuilder, CheckBox checkBox, DiagnosticsController diagnosticsController) {
            this.mDebugDialogBuilder = debugDialogBuilder;
            this.mCheckBox = checkBox;
            this.mDiagnosticsController = diagnosticsController;
        }

        @Override
        public final void onClick(View view) {
            DebugDialogBuilder debugDialogBuilder = this.mDebugDialogBuilder;
            CheckBox checkBox = this.mCheckBox;
            DiagnosticsController diagnosticsController = this.mDiagnosticsController;
            DebugDialogBuilder.DebugOptions debugOptions = debugDialogBuilder.mDebugOptions;
            boolean isChecked = checkBox.isChecked();
            // isChecked is read again below rather than reusing the local, which gives the same
            // value within one click.
            debugOptions.mShowQualityScore.updateValue(Boolean.valueOf(isChecked));
            if (checkBox.isChecked()) {
                diagnosticsController.showQualityScoreGraph();
            } else {
                diagnosticsController.hideQualityScoreGraph();
            }
        }
    }

    /**
     * Writes the override-user flag into ServiceDebugConfig and shows the endpoint override
     * container only while the switch is on.
     */
    public static final class OverrideUserChangeListener implements CompoundButton.OnCheckedChangeListener {
        public final DebugDialogBuilder mDebugDialogBuilder;
        public final View mEndpointOverridesContainer;

        public OverrideUserChangeListener(DebugDialogBuilder debugDialogBuilder, View view) {
            this.mDebugDialogBuilder = debugDialogBuilder;
            this.mEndpointOverridesContainer = view;
        }

        @Override
        public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            DebugDialogBuilder debugDialogBuilder = this.mDebugDialogBuilder;
            View view = this.mEndpointOverridesContainer;
            debugDialogBuilder.mServiceDebugConfig.mShouldUseServerApiSpecificOverrideUser.updateValue(Boolean.valueOf(isChecked));
            // The unchecked state also frees the view's layout space.
            view.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stages or clears one API's endpoint override and pushes it at once. Checking builds a URL
     * from the current location, and unchecking stages null so setEndpointOverrides resets that
     * API's config value.
     */
    public static final class EndpointOverrideClickListener implements View.OnClickListener {
        public final DebugDialogBuilder mDebugDialogBuilder;
        public final CheckBox mCheckBox;
        public final String mApi;
        public final TextView mOverrideValue;

        public EndpointOverrideClickListener(DebugDialogBuilder debugDialogBuilder, CheckBox checkBox, String api, TextView textView) {
            this.mDebugDialogBuilder = debugDialogBuilder;
            this.mCheckBox = checkBox;
            this.mApi = api;
            this.mOverrideValue = textView;
        }

        @Override
        public final void onClick(View view) {
            DebugDialogBuilder debugDialogBuilder = this.mDebugDialogBuilder;
            CheckBox checkBox = this.mCheckBox;
            String api = this.mApi;
            TextView textView = this.mOverrideValue;
            // Fails fast with NullPointerException if the builder is null, before any map write.
            Objects.requireNonNull(debugDialogBuilder);
            if (checkBox.isChecked()) {
                debugDialogBuilder.mOverriddenEndpoints.put(api, Joiner.on("").join("https://", Joiner.on('.').join(debugDialogBuilder.mServiceEndpointOverrideLocation, "api.av-gamma.com")));
            } else {
                debugDialogBuilder.mOverriddenEndpoints.put(api, null);
            }
            debugDialogBuilder.setEndpointOverrides();
            Objects.requireNonNull(debugDialogBuilder.mServiceDebugConfig);
            // An absent Optional always yields its fallback, so the label is set to "<Default>"
            // whether the box was checked or not.
            String displayText = Optional.<String>absent().or("<Default>");
            textView.setText(displayText);
        }
    }
}
