/*
 * Gives one player a debug dialog. When playback starts, the start listener builds a
 * DebugDialogBuilder from the context, diagnostics controller and playback experience controller
 * held in the public fields. It then creates the dialog once and makes the debug button open it.
 * Callers must fill those fields before onStart runs, because the builder copies them at that
 * moment. createDialog inflates the diagnostics layout and attaches DebugDialogBuilder listeners
 * to each control, so later user actions in the dialog go through that builder. Sections whose
 * controller is null are either left unwired or shown with their controls disabled.
 */
package com.amazon.video.sdk.avod.playbackclient.debug;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.urlvending.FailoverMode;
import com.amazon.avod.content.urlvending.QaManifestSimulationMode;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.playback.IllegalPlayerStateException;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.PlaybackStateEventListener;
import com.amazon.avod.playbackclient.debug.DebugDialogBuilder;
import com.amazon.avod.playbackclient.debug.DebugDialogBuilder.CdnFailoverClickListener;
import com.amazon.avod.playbackclient.debug.DebugDialogBuilder.CompactViewClickListener;
import com.amazon.avod.playbackclient.debug.DebugDialogBuilder.EndpointLocationSelectedListener;
import com.amazon.avod.playbackclient.debug.DebugDialogBuilder.EndpointOverrideClickListener;
import com.amazon.avod.playbackclient.debug.DebugDialogBuilder.FailoverModeSelectedListener;
import com.amazon.avod.playbackclient.debug.DebugDialogBuilder.ManifestServiceFailoverClickListener;
import com.amazon.avod.playbackclient.debug.DebugDialogBuilder.ManifestSimulationSelectedListener;
import com.amazon.avod.playbackclient.debug.DebugDialogBuilder.OnShowRunnablesListener;
import com.amazon.avod.playbackclient.debug.DebugDialogBuilder.OriginFailoverClickListener;
import com.amazon.avod.playbackclient.debug.DebugDialogBuilder.OverrideUserChangeListener;
import com.amazon.avod.playbackclient.debug.DebugDialogBuilder.PlaybackSpeedChangeListener;
import com.amazon.avod.playbackclient.debug.DebugDialogBuilder.ShowCdnGraphClickListener;
import com.amazon.avod.playbackclient.debug.DebugDialogBuilder.ShowInfoTextClickListener;
import com.amazon.avod.playbackclient.debug.DebugDialogBuilder.ShowInternalStateClickListener;
import com.amazon.avod.playbackclient.debug.DebugDialogBuilder.ShowLaunchDiagnosticsClickListener;
import com.amazon.avod.playbackclient.debug.DebugDialogBuilder.ShowLiveDiagnosticsClickListener;
import com.amazon.avod.playbackclient.debug.DebugDialogBuilder.ShowQualityScoreClickListener;
import com.amazon.avod.playbackclient.debug.DebugDialogBuilder.ShowToastClickListener;
import com.amazon.avod.playbackclient.debug.DebugDialogBuilder.VideoQualitySelectedListener;
import com.amazon.avod.playbackclient.debug.DebugDialogBuilder.ZigZagEnabledChangeListener;
import com.amazon.avod.playbackclient.debug.DebugDialogBuilder.ZigZagFrequencyWatcher;
import com.amazon.avod.playbackclient.listeners.BasePlaybackStateEventListener;
import com.amazon.avod.util.DLog;
import com.amazon.imdb.tv.mobile.app.R;
import com.amazon.video.sdk.avod.playbackclient.control.PlaybackEventDispatch;
import com.amazon.video.sdk.player.PlayerConfig;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adds Debug Dialog functionality to one player instance.
 */
public class DebugDialogFeature {

    /**
     * Has no members; the constructor creates one instance and keeps it in mDialogBuilderFactory.
     */
    public static class DialogBuilderFactory {
    }

    public final DialogBuilderFactory mDialogBuilderFactory;
    /**
     * Read once from the player's additional configs when this feature is constructed.
     */
    public final boolean mEnableDebugOptions;

    /**
     * Bound to the main thread's looper, so anything posted through it runs on the UI thread.
     */
    public final Handler mHandler;
    /**
     * Runs on each playback start: it refreshes the builder, creates the dialog on the first start
     * only, and connects the debug button to that dialog.
     */
    public final PlaybackStateEventListener mPlaybackStartListener = new BasePlaybackStateEventListener() {
        @Override
        public void onStart(PlaybackEventContext information) {
            final DebugDialogFeature debugDialog = DebugDialogFeature.this;
            // A new builder is made on every start and copies the current context and controllers,
            // so later changes to those fields only reach a builder made by a later start.
            DebugDialogBuilder dialogBuilder = new DebugDialogBuilder();

            // Throws NullPointerException with the message "context" if mContext was not set
            // before playback started; the two controllers may be null, and createDialog handles
            // that.
            dialogBuilder.mContext = Preconditions.checkNotNull(debugDialog.mContext, "context");
            dialogBuilder.mDiagnosticsController = debugDialog.mDiagnosticsController;
            dialogBuilder.mPlaybackExperienceController = debugDialog.mPlaybackExperienceController;
            // mDialogBuilder is replaced on every start, but the dialog below is only created
            // while mDialog is null, so after the first start the dialog's listeners still hold
            // the first builder.
            debugDialog.mDialogBuilder = dialogBuilder;
            debugDialog.mIsActive = true;
            Preconditions.checkState(debugDialog.mIsActive);
            if (debugDialog.mDialog == null) {
                debugDialog.mDialog = createDialog(debugDialog.mDialogBuilder);
            }

            // Captured in a final local so the click listener opens this exact dialog instance.
            final Dialog dialog = debugDialog.mDialog;
            // With no button set, the dialog is still built, but nothing here opens it.
            if (debugDialog.mDebugDialogButton != null) {
                debugDialog.mDebugDialogButton.setVisibility(View.VISIBLE);
                debugDialog.mDebugDialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        dialog.show();
                    }
                });
            }
        }
    };

    /**
     * Must be set before playback starts; the start listener copies it into each new builder.
     */
    public Context mContext;
    /**
     * May stay null, in which case the diagnostics options in the dialog are not wired.
     */
    public DiagnosticsController mDiagnosticsController;
    /**
     * Created lazily on the first playback start and reused after that.
     */
    public Dialog mDialog = null;
    /**
     * When not null, made visible on start and given a click listener that shows mDialog.
     */
    public View mDebugDialogButton;
    public DebugDialogBuilder mDialogBuilder;
    /**
     * Set to true on start; nothing in this class sets it back to false.
     */
    public boolean mIsActive = false;
    public PlaybackEventDispatch mPlaybackEventDispatch;
    /**
     * When null, the dialog's failover, bitrate, zig-zag frequency, speed and live diagnostic
     * controls are disabled.
     */
    public PlaybackExperienceController mPlaybackExperienceController;

    /**
     * Sole constructor
     */
    public DebugDialogFeature(final PlayerConfig playerConfig) {
        // The handler is tied to the main looper rather than to the calling thread's looper, so
        // constructing it does not require the calling thread to have a looper.
        Handler handler = new Handler(Looper.getMainLooper());
        DialogBuilderFactory dialogBuilderFactory = new DialogBuilderFactory();
        mHandler = Preconditions.checkNotNull(handler, "handler");
        mDialogBuilderFactory = Preconditions.checkNotNull(dialogBuilderFactory, "dialogBuilderFactory");
        // Throws NullPointerException if playerConfig is null.
        mEnableDebugOptions = playerConfig.getAdditionalConfigs().enableDebugOptions;
    }

    /**
     * Inflates the diagnostics dialog and wires its controls to the builder's controllers.
     */
    private static Dialog createDialog(final DebugDialogBuilder dialogBuilder) {
        // The context is needed to inflate the layout and to create every adapter and view below,
        // so this throws IllegalStateException if it is null.
        Preconditions.checkState(dialogBuilder.mContext != null,
                "The context must be set before calling the create() method.");
        // Inflated with no parent; setView at the end places it in the AlertDialog.
        View view = LayoutInflater.from(dialogBuilder.mContext).inflate(R.layout.player_diagnostics_dialog, null);

        // Without a diagnostics controller, the diagnostics options are neither made visible nor
        // wired and stay as the layout defines them.
        if (dialogBuilder.mDiagnosticsController == null) {
            DLog.logf("Diagnostics controller not set - skipping setup.");
        } else {
            View diagnosticOptions = view.findViewById(R.id.DiagnosticOptions);
            diagnosticOptions.setVisibility(View.VISIBLE);
            CheckBox showGraphLinear = (CheckBox) diagnosticOptions.findViewById(R.id.ShowGraphLinear);
            CheckBox showGraphLogarithmic = (CheckBox) diagnosticOptions.findViewById(R.id.ShowGraphLogarithmic);
            CheckBox showGraphEquispaced =
                    (CheckBox) diagnosticOptions.findViewById(R.id.ShowGraphEqualBandwidthSpaced);
            CheckBox compactView = (CheckBox) diagnosticOptions.findViewById(R.id.CompactView);
            // Each check box listener in this section gets the builder, the box itself and the
            // diagnostics controller.
            compactView.setOnClickListener(
                    new CompactViewClickListener(dialogBuilder, compactView, dialogBuilder.mDiagnosticsController));
            CheckBox showQualityScore = (CheckBox) diagnosticOptions.findViewById(R.id.ShowQualityScore);
            showQualityScore.setOnClickListener(new ShowQualityScoreClickListener(
                    dialogBuilder, showQualityScore, dialogBuilder.mDiagnosticsController));

            // The graph options are mutually exclusive.
            ArrayList<CheckBox> graphOptions =
                    Lists.newArrayList(showGraphLinear, showGraphLogarithmic, showGraphEquispaced);
            // Each graph box gets the list of all three graph boxes and the compact view box, so
            // its listener has access to the other choices when it is clicked.
            showGraphLinear.setOnClickListener(dialogBuilder.createDiagnosticsGraphSwitchListener(showGraphLinear,
                    DiagnosticsController.BandwidthScale.LINEAR, graphOptions, compactView));
            showGraphLogarithmic.setOnClickListener(dialogBuilder.createDiagnosticsGraphSwitchListener(
                    showGraphLogarithmic, DiagnosticsController.BandwidthScale.LOGARITHMIC, graphOptions,
                    compactView));
            showGraphEquispaced.setOnClickListener(dialogBuilder.createDiagnosticsGraphSwitchListener(
                    showGraphEquispaced, DiagnosticsController.BandwidthScale.EQUISPACED, graphOptions,
                    compactView));

            CheckBox showText = (CheckBox) diagnosticOptions.findViewById(R.id.ShowText);
            showText.setOnClickListener(
                    new ShowInfoTextClickListener(dialogBuilder, showText, dialogBuilder.mDiagnosticsController));
            CheckBox showToast = (CheckBox) diagnosticOptions.findViewById(R.id.ShowToast);
            showToast.setOnClickListener(
                    new ShowToastClickListener(dialogBuilder, showToast, dialogBuilder.mDiagnosticsController));
            CheckBox showCdn = (CheckBox) diagnosticOptions.findViewById(R.id.ShowCDN);
            showCdn.setOnClickListener(
                    new ShowCdnGraphClickListener(dialogBuilder, showCdn, dialogBuilder.mDiagnosticsController));
            CheckBox showInternalState = (CheckBox) diagnosticOptions.findViewById(R.id.ShowInternalState);
            showInternalState.setOnClickListener(new ShowInternalStateClickListener(dialogBuilder, showInternalState,
                    dialogBuilder.mDiagnosticsController));

            // Restore the previously selected options.
            if (dialogBuilder.mDebugOptions.mCompactView.getValue()) {
                // performClick toggles the box and calls its click listener, so each restored
                // option reaches the controller by the same path as a user tap; compact view is
                // restored before the graph choice.
                compactView.performClick();
            }
            // At most one graph option is restored, in the order linear, logarithmic, equispaced;
            // if linear and logarithmic are both stored as true, only linear is clicked.
            if (dialogBuilder.mDebugOptions.mShowGraphLinear.getValue()) {
                showGraphLinear.performClick();
            } else if (dialogBuilder.mDebugOptions.mShowGraphLogarithmic.getValue()) {
                showGraphLogarithmic.performClick();
            } else if (dialogBuilder.mDebugOptions.mShowGraphEquiSpaced.getValue()) {
                showGraphEquispaced.performClick();
            }
            if (dialogBuilder.mDebugOptions.mShowText.getValue()) {
                showText.performClick();
            }
            if (dialogBuilder.mDebugOptions.mShowToast.getValue()) {
                showToast.performClick();
            }
            if (dialogBuilder.mDebugOptions.mShowCdn.getValue()) {
                showCdn.performClick();
            }
            if (dialogBuilder.mDebugOptions.mShowQualityScore.getValue()) {
                showQualityScore.performClick();
            }
            if (dialogBuilder.mDebugOptions.mShowInternalState.getValue()) {
                showInternalState.performClick();
            }
            // This option has no check box here and calls the controller directly, so no box in
            // the dialog shows it as on.
            if (dialogBuilder.mDebugOptions.mShowInternalStateByOverride.getValue()) {
                dialogBuilder.mDiagnosticsController.showInternalState();
            }
        }

        // The endpoint override section is wired whether or not either controller is set.
        View endpointOverrides = view.findViewById(R.id.ServiceEndpointOverrides);
        CheckBox enableEndpointOverrides = (CheckBox) endpointOverrides.findViewById(R.id.EnableEndpointOverrides);
        View endpointOverridesContainer = endpointOverrides.findViewById(R.id.EndpointOverridesContainer);
        // The listener is attached before the box is set unchecked, so if the layout starts it
        // checked, the listener is told of the change to off.
        enableEndpointOverrides.setOnCheckedChangeListener(
                new OverrideUserChangeListener(dialogBuilder,
                        endpointOverridesContainer));
        enableEndpointOverrides.setChecked(false);
        LinearLayout endpointOverridesList = (LinearLayout) endpointOverrides.findViewById(R.id.EndpointOverridesList);
        // Adds one row per supported debug API, in list order; an empty list adds no rows.
        for (String api : dialogBuilder.mServiceDebugConfig.mSupportedDebugAPIs) {
            LinearLayout row = new LinearLayout(dialogBuilder.mContext);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            TextView overrideValue = new TextView(dialogBuilder.mContext);
            overrideValue.setTag(api);
            overrideValue.setText("<Default>");
            CheckBox overrideEnabled = new CheckBox(dialogBuilder.mContext);
            overrideEnabled.setChecked(false);
            // Each row's listener is given that row's API name and value view, so it is tied to
            // that one API.
            overrideEnabled.setOnClickListener(new EndpointOverrideClickListener(
                    dialogBuilder, overrideEnabled, api, overrideValue));
            TextView apiName = new TextView(dialogBuilder.mContext);
            apiName.setText(api);
            // Row order is enable box, current value (tagged with the API name), then API name.
            row.addView(overrideEnabled);
            row.addView(overrideValue);
            row.addView(apiName);
            endpointOverridesList.addView(row);
        }
        Spinner endpointLocationDropdown = (Spinner) endpointOverrides.findViewById(R.id.EndpointLocationDropdown);
        // ENDPOINT_LOCATIONS is copied so the adapter works on its own list rather than the shared
        // constant.
        ArrayList<Object> endpointLocations = new ArrayList<Object>(DebugDialogBuilder.ENDPOINT_LOCATIONS);
        ArrayAdapter<Object> endpointLocationAdapter = new ArrayAdapter<>(dialogBuilder.mContext,
                android.R.layout.simple_spinner_item, endpointLocations);
        endpointLocationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        endpointLocationDropdown.setAdapter(endpointLocationAdapter);
        // The listener gets the whole overrides list, not a single row.
        endpointLocationDropdown.setOnItemSelectedListener(
                new EndpointLocationSelectedListener(dialogBuilder, endpointOverridesList));

        // This section is shown whether or not the playback experience controller exists.
        view.findViewById(R.id.ControlsDebuggingCDNSwitch).setVisibility(View.VISIBLE);
        View cdnSwitchButton = view.findViewById(R.id.CDNSwitchButton);
        View manifestSwitchButton = view.findViewById(R.id.ManifestSwitchButton);
        View originSwitchButton = view.findViewById(R.id.OriginSwitchButton);
        Spinner failoverModeDropdown = (Spinner) view.findViewById(R.id.OverrideFailoverMode);
        ToggleButton zigZagEnabled = (ToggleButton) view.findViewById(R.id.ZigZagEnabled);
        EditText zigZagFrequency = (EditText) view.findViewById(R.id.ZigZagFrequency);
        Spinner videoBitrateDropdown = (Spinner) view.findViewById(R.id.OverrideVideoBitrateDropdown);
        SeekBar playbackSpeedSeekBar = (SeekBar) view.findViewById(R.id.PlaybackSpeedSeekBar);
        TextView playbackSpeedValue = (TextView) view.findViewById(R.id.PlaybackSpeedValue);
        LinearLayout launchDiagnostics = (LinearLayout) view.findViewById(R.id.LaunchDiagnostics);
        LinearLayout liveDiagnosticView = (LinearLayout) view.findViewById(R.id.LiveDiagnosticView);
        Spinner manifestSimulationDropdown = (Spinner) view.findViewById(R.id.ManifestSimulationDropdown);
        View liveDiagnosticLaunchButton = view.findViewById(R.id.LiveDiagnosticLaunchButton);
        View liveDiagnosticViewClose = view.findViewById(R.id.LiveDiagnosticViewClose);

        // Without a playback experience controller these controls are disabled; the failover mode
        // and manifest simulation dropdowns and the zig-zag toggle get no adapter or listener, and
        // the close button gets no listener.
        if (dialogBuilder.mPlaybackExperienceController == null) {
            cdnSwitchButton.setEnabled(false);
            manifestSwitchButton.setEnabled(false);
            originSwitchButton.setEnabled(false);
            zigZagFrequency.setEnabled(false);
            videoBitrateDropdown.setEnabled(false);
            playbackSpeedSeekBar.setEnabled(false);
            liveDiagnosticLaunchButton.setEnabled(false);
        } else {
            cdnSwitchButton.setOnClickListener(new CdnFailoverClickListener(dialogBuilder));
            manifestSwitchButton.setOnClickListener(new ManifestServiceFailoverClickListener(dialogBuilder));
            originSwitchButton.setOnClickListener(new OriginFailoverClickListener(dialogBuilder));
            // The launch and close listeners get the same two layouts in opposite order.
            liveDiagnosticLaunchButton.setOnClickListener(
                    new ShowLiveDiagnosticsClickListener(dialogBuilder, launchDiagnostics, liveDiagnosticView));
            liveDiagnosticViewClose.setOnClickListener(
                    new ShowLaunchDiagnosticsClickListener(dialogBuilder, liveDiagnosticView, launchDiagnostics));

            // Position 0 is the no-override entry, so dropdown position n shows modes[n - 1]; for
            // example, position 2 shows modes[1]. The listener receives this same list to map a
            // choice back.
            ArrayList<String> failoverModes = new ArrayList<>();
            failoverModes.add("No FailoverMode Override");
            FailoverMode[] modes = FailoverMode.values();
            // Takes only the first three FailoverMode constants in declaration order; the enum
            // must have at least three, or this throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < 3; i++) {
                failoverModes.add(modes[i].name());
            }
            ArrayAdapter<String> failoverModeAdapter = new ArrayAdapter<>(dialogBuilder.mContext,
                    android.R.layout.simple_spinner_item, failoverModes);
            failoverModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            failoverModeDropdown.setAdapter(failoverModeAdapter);
            failoverModeDropdown.setOnItemSelectedListener(new FailoverModeSelectedListener(dialogBuilder, failoverModes));

            ArrayList<String> simulationModes = new ArrayList<>();
            QaManifestSimulationMode[] manifestSimulationModes = QaManifestSimulationMode.values();
            // Takes the first five constants with no no-override entry, so dropdown position n
            // shows constant n; the enum must have at least five.
            for (int i = 0; i < 5; i++) {
                simulationModes.add(manifestSimulationModes[i].name());
            }
            ArrayAdapter<String> simulationModeAdapter = new ArrayAdapter<>(dialogBuilder.mContext,
                    android.R.layout.simple_spinner_item, simulationModes);
            simulationModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            manifestSimulationDropdown.setAdapter(simulationModeAdapter);
            manifestSimulationDropdown.setOnItemSelectedListener(new ManifestSimulationSelectedListener(dialogBuilder));

            // Each zig-zag starting value is set before its listener is attached, so the listeners
            // are not told about these starting values.
            zigZagEnabled.setChecked(false);
            zigZagEnabled.setOnCheckedChangeListener(new ZigZagEnabledChangeListener(dialogBuilder));
            zigZagFrequency.setText(String.valueOf(10));
            zigZagFrequency.addTextChangedListener(new ZigZagFrequencyWatcher(dialogBuilder, zigZagFrequency));

            // If the player state does not allow reading the video config, the exception is logged
            // and mVideoQualityLevels keeps whatever value the builder already had; a null array
            // becomes an empty list.
            try {
                QualityLevel[] qualityLevels =
                        dialogBuilder.mPlaybackExperienceController.getVideoConfig().mVideoQualityLevels;
                dialogBuilder.mVideoQualityLevels = qualityLevels != null
                        ? new ArrayList<>(Arrays.asList(qualityLevels)) : new ArrayList<>();
            } catch (IllegalPlayerStateException e) {
                DLog.exceptionf(e, "Something went wrong while getting the mVideoQualityLevels");
            }
            // Position 0 means no override, and position n shows the toString of element n - 1 of
            // mVideoQualityLevels; with no levels, only the no-override entry appears.
            ArrayList<String> bitrates = new ArrayList<>();
            bitrates.add("No Bitrate Override");
            List<QualityLevel> videoQualityLevels = dialogBuilder.mVideoQualityLevels;
            if (videoQualityLevels != null) {
                for (QualityLevel level : videoQualityLevels) {
                    bitrates.add(level.toString());
                }
            }
            ArrayAdapter<String> bitrateAdapter = new ArrayAdapter<>(dialogBuilder.mContext,
                    android.R.layout.simple_spinner_item, bitrates);
            bitrateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            videoBitrateDropdown.setAdapter(bitrateAdapter);
            videoBitrateDropdown.setOnItemSelectedListener(new VideoQualitySelectedListener(dialogBuilder));

            // The starting progress is set before the listener is attached, so
            // PlaybackSpeedChangeListener is not called for it and does not update
            // playbackSpeedValue here.
            playbackSpeedSeekBar.setProgress(33);
            playbackSpeedSeekBar.setOnSeekBarChangeListener(new PlaybackSpeedChangeListener(dialogBuilder, playbackSpeedValue));
        }

        // Surface switching is always reported as unavailable, and its switch control is hidden.
        View controlsDebuggingOptions = view.findViewById(R.id.ControlsDebuggingOptions);
        controlsDebuggingOptions.setVisibility(View.VISIBLE);
        TextView controlsSurface = (TextView) controlsDebuggingOptions.findViewById(R.id.ControlsSurface);
        TextView switchControlsSurface = (TextView) controlsDebuggingOptions.findViewById(R.id.SwitchControlsSurface);
        controlsSurface.setText("Surface switching not available.");
        switchControlsSurface.setVisibility(View.GONE);

        // Cancelable, so the back key dismisses it; the builder's OnShowRunnablesListener is
        // called each time the dialog is shown.
        AlertDialog dialog = new AlertDialog.Builder(dialogBuilder.mContext).setCancelable(true).setView(view).create();
        dialog.setOnShowListener(new OnShowRunnablesListener(dialogBuilder));
        return dialog;
    }
}
