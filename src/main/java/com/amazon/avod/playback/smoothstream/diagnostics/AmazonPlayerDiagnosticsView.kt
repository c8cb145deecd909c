/*
 * Shows playback diagnostics in an on-screen panel. On construction it inflates a layout into
 * itself, looks up each button and text field by id, and gives each button a click listener that
 * holds a reference to this view. When a DiagnosticDataCollector reports new data, the view hands
 * it to its view model first and then copies each formatted string from the model into the
 * matching TextView before asking for a redraw. The widget fields never change after init, so the
 * layout must keep every id used here for the view to be built at all.
 */
package com.amazon.avod.playback.smoothstream.diagnostics

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.amazon.imdb.tv.mobile.app.R
import com.google.common.base.Preconditions

/**
 * Fills its parent and implements DiagnosticUpdateListener, so a collector can push fresh data
 * into it through diagnosticDataUpdated.
 */
class AmazonPlayerDiagnosticsView(context: Context) : LinearLayout(context), DiagnosticUpdateListener {

    /**
     * Each view makes its own model and keeps it for its whole life; the text fields are filled
     * only from the model, never straight from the collector.
     */
    @JvmField val viewModel: AmazonPlayerDiagnosticsViewModel = DefaultAmazonPlayerDiagnosticsViewModel()
    /**
     * Every widget field below is assigned once in init; each lookup ends in !!, so a layout
     * without one of these ids makes construction throw a NullPointerException.
     */
    @JvmField val diagnosticsScrollView: ScrollView
    @JvmField val diagnosticsCopyButton: Button
    @JvmField val diagnosticsLogButton: Button
    @JvmField val diagnosticsScrollUpButton: ImageButton
    @JvmField val diagnosticsScrollDownButton: ImageButton
    @JvmField val deliveryProtocolDiagnosticText: TextView
    @JvmField val videoStreamDiagnosticText: TextView
    @JvmField val audioStreamDiagnosticText: TextView
    @JvmField val bufferingCountDiagnosticText: TextView
    @JvmField val javaHeapDiagnosticText: TextView
    @JvmField val nativeHeapDiagnosticText: TextView
    @JvmField val droppedFramesDiagnosticText: TextView
    @JvmField val upscalerDiagnosticsView: TextView
    @JvmField val rendererDrmSchemeDiagnosticText: TextView
    @JvmField val deviceProfileNameDiagnosticText: TextView
    @JvmField val deviceModelNameDiagnosticText: TextView
    @JvmField val sessionTypeDiagnosticText: TextView
    @JvmField val cdnInfoDiagnosticText: TextView
    @JvmField val contentTypeDiagnosticText: TextView
    @JvmField val heuristicInfoDiagnosticText: TextView
    @JvmField val manifestUrlDiagnosticText: TextView
    @JvmField val manifestTypeDiagnosticText: TextView
    @JvmField val liveLookBackMetadataDiagnosticText: TextView

    init {
        // A value of -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the panel takes the full width
        // and height of its parent.
        setLayoutParams(ViewGroup.LayoutParams(-1, -1))

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With attachToRoot set to true the inflated children are added to this LinearLayout and
        // the returned View is this view itself, so the lookups below search this panel's own
        // children.
        val playerDiagnosticTextView: View = inflater.inflate(R.layout.player_diagnostics_text, this, true)

        diagnosticsScrollView = playerDiagnosticTextView.findViewById<ScrollView>(R.id.diagnosticsScrollView)!!
        diagnosticsCopyButton = playerDiagnosticTextView.findViewById<Button>(R.id.diagnosticsCopyButton)!!
        diagnosticsLogButton = playerDiagnosticTextView.findViewById<Button>(R.id.diagnosticsDLogButton)!!
        diagnosticsScrollUpButton = playerDiagnosticTextView.findViewById<ImageButton>(R.id.diagnosticsScrollUpButton)!!
        diagnosticsScrollDownButton = playerDiagnosticTextView.findViewById<ImageButton>(R.id.diagnosticScrollDownButton)!!
        deliveryProtocolDiagnosticText = playerDiagnosticTextView.findViewById<TextView>(R.id.deliveryProtocolDiagnosticTextView)!!
        videoStreamDiagnosticText = playerDiagnosticTextView.findViewById<TextView>(R.id.videoStreamDiagnosticTextView)!!
        audioStreamDiagnosticText = playerDiagnosticTextView.findViewById<TextView>(R.id.audioStreamDiagnosticTextView)!!
        bufferingCountDiagnosticText = playerDiagnosticTextView.findViewById<TextView>(R.id.bufferingCountDiagnosticTextView)!!
        javaHeapDiagnosticText = playerDiagnosticTextView.findViewById<TextView>(R.id.javaHeapStatsDiagnosticTextView)!!
        nativeHeapDiagnosticText = playerDiagnosticTextView.findViewById<TextView>(R.id.nativeHeapStatsDiagnosticTextView)!!
        droppedFramesDiagnosticText = playerDiagnosticTextView.findViewById<TextView>(R.id.droppedFramesDiagnosticTextView)!!
        upscalerDiagnosticsView = playerDiagnosticTextView.findViewById<TextView>(R.id.upscalerDiagnosticTextView)!!
        rendererDrmSchemeDiagnosticText = playerDiagnosticTextView.findViewById<TextView>(R.id.rendererDrmSchemeDiagnosticTextView)!!
        deviceProfileNameDiagnosticText = playerDiagnosticTextView.findViewById<TextView>(R.id.deviceProfileNameDiagnosticTextView)!!
        deviceModelNameDiagnosticText = playerDiagnosticTextView.findViewById<TextView>(R.id.deviceModelNameDiagnosticTextView)!!
        sessionTypeDiagnosticText = playerDiagnosticTextView.findViewById<TextView>(R.id.sessionTypeDiagnosticTextView)!!
        cdnInfoDiagnosticText = playerDiagnosticTextView.findViewById<TextView>(R.id.cdnInfoDiagnosticTextView)!!
        contentTypeDiagnosticText = playerDiagnosticTextView.findViewById<TextView>(R.id.contentTypeDiagnosticTextView)!!
        heuristicInfoDiagnosticText = playerDiagnosticTextView.findViewById<TextView>(R.id.heuristicInfoDiagnosticTextView)!!
        manifestUrlDiagnosticText = playerDiagnosticTextView.findViewById<TextView>(R.id.manifestUrlDiagnosticTextView)!!
        manifestTypeDiagnosticText = playerDiagnosticTextView.findViewById<TextView>(R.id.manifestTypeDiagnosticTextView)!!
        liveLookBackMetadataDiagnosticText = playerDiagnosticTextView.findViewById<TextView>(R.id.liveLookBackMetadataDiagnosticTextView)!!

        // Listeners are attached only after all fields are assigned, so any listener that reads
        // those fields through the view it is given finds them set.
        diagnosticsCopyButton.setOnClickListener(CopyDiagnosticsClickListener(this));
        diagnosticsLogButton.setOnClickListener(LogDiagnosticsClickListener(this));
        diagnosticsScrollUpButton.setOnClickListener(ScrollUpClickListener(this));
        diagnosticsScrollDownButton.setOnClickListener(ScrollDownClickListener(this));
    }

    /**
     * Runs once per collector update; it calls setText on views, so it has to be called on the
     * main thread like any Android view update.
     */
    override fun diagnosticDataUpdated(collector: DiagnosticDataCollector) {
        // A null collector throws a NullPointerException with the message "collector" before the
        // model or any text field is touched.
        Preconditions.checkNotNull(collector, "collector")
        // This must come before the setText calls, because each string getter below formats
        // whatever state this call leaves in the model; reading first would show the previous
        // update's values.
        viewModel.updateDiagnostics(collector)

        // All eighteen text fields are rewritten on every update, even when their values have not
        // changed, so the panel always matches the latest collector snapshot.
        deliveryProtocolDiagnosticText.setText(viewModel.deliveryProtocolDiagnosticString())
        videoStreamDiagnosticText.setText(viewModel.videoStreamDiagnosticString())
        audioStreamDiagnosticText.setText(viewModel.audioStreamDiagnosticString())
        bufferingCountDiagnosticText.setText(viewModel.bufferingCountDiagnosticString())
        javaHeapDiagnosticText.setText(viewModel.javaHeapDiagnosticString())
        nativeHeapDiagnosticText.setText(viewModel.nativeHeapDiagnosticString())
        droppedFramesDiagnosticText.setText(viewModel.droppedFramesDiagnosticString())
        upscalerDiagnosticsView.setText(viewModel.upscalerDiagnosticString())
        rendererDrmSchemeDiagnosticText.setText(viewModel.rendererDrmSchemeDiagnosticString())
        deviceProfileNameDiagnosticText.setText(viewModel.deviceProfileNameDiagnosticString())
        deviceModelNameDiagnosticText.setText(viewModel.deviceModelDiagnosticString())
        sessionTypeDiagnosticText.setText(viewModel.sessionTypeDiagnosticString())
        cdnInfoDiagnosticText.setText(viewModel.cdnInfoDiagnosticString())
        contentTypeDiagnosticText.setText(viewModel.contentTypeDiagnosticString())
        heuristicInfoDiagnosticText.setText(viewModel.heuristicsDiagnosticString())
        manifestUrlDiagnosticText.setText(viewModel.manifestUrlDiagnosticString())
        manifestTypeDiagnosticText.setText(viewModel.manifestTypeDiagnosticString())
        liveLookBackMetadataDiagnosticText.setText(viewModel.liveLookbackMetadataDiagnosticString())
        // Asks for the whole panel to be redrawn once, after all eighteen fields have changed.
        invalidate()
    }

    companion object
}
