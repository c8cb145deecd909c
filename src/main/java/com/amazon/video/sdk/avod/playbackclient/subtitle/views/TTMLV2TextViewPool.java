package com.amazon.video.sdk.avod.playbackclient.subtitle.views;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amazon.avod.playbackclient.subtitle.views.util.EdgeRenderer;
import com.amazon.avod.playbackclient.subtitle.views.util.SubtitleRenderPreset;
import com.amazon.imdb.tv.mobile.app.R;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * This is a growing pool of TextViews inside SubtitleContainer. A tracker value of true means the
 * view is claimed for the current subtitle. Entries are never removed, and the tracker and
 * mSubtitleRenderPreset are accessed under mMutex.
 */
public class TTMLV2TextViewPool {

    /** The {@link ViewGroup} that holds the {@link #mSubtitleTextView}. */
    public final ViewGroup mRootView;
    /** The container that holds all subtitle TextViews. */
    public final FrameLayout mTextContainer;
    /** Basic TextView that holds all subtitle styling properties. */
    public final TextView mSubtitleTextView;
    /** Renders the styling visual edge types that the {@link SubtitleRenderPreset} knows about. */
    public final EdgeRenderer mEdgeRenderer;
    /** The raw dimension size that acts as the base all sub-text will relate to when being rendered onscreen. */
    public final int mBaseTextSize;
    /** Tracks whether each TextView is currently in use.
     * TextViews not in use are reused for the next subtitle text.*/
    public final Map<TextView, Boolean> mTextViewTracker = new HashMap<>();
    /** Object mutex object for internal operations. */
    public final Object mMutex = new Object();
    /**
       * The currently applied {@link SubtitleRenderPreset}, if any.
       * If no such preset has been applied, this will be {@code null}.
    */
    public SubtitleRenderPreset mSubtitleRenderPreset = null;

    public TTMLV2TextViewPool(final ViewGroup rootView, final EdgeRenderer edgeRenderer) {
        Preconditions.checkNotNull(rootView, "rootView");
        mRootView = rootView;
        Preconditions.checkNotNull(edgeRenderer, "edgeRenderer");
        mEdgeRenderer = edgeRenderer;

        mBaseTextSize = mRootView.getResources().getDimensionPixelSize(R.dimen.avod_languages_base_text_size);
        mTextContainer = Objects.requireNonNull(
                (FrameLayout)mRootView.findViewById(R.id.SubtitleContainer));
        mSubtitleTextView = Objects.requireNonNull(
                (TextView)mTextContainer.findViewById(R.id.SubtitleView));
    }

    /**
     * Creates a new TextView, applies the current render preset if any and adds it to the container.
     * @return a new TextView
     */
    public final TextView createTextView(){
        final TextView textView = new TextView(mRootView.getContext());
        final FrameLayout.LayoutParams subtitleLayoutParams;
        // A freshly constructed view has no layout params, so this branch builds WRAP_CONTENT
        // ones.
        if (textView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            subtitleLayoutParams = (FrameLayout.LayoutParams) textView.getLayoutParams();
        } else {
            subtitleLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        final Resources resources = mRootView.getResources();
        // applyPresetToView casts the background to GradientDrawable, so this drawable must be
        // one. The same holds for the layout's SubtitleView.
        textView.setBackground(resources.getDrawable(R.drawable.window_with_border));
        final int padding = (int)resources.getDimension(R.dimen.avod_spacing_xxsmall);
        textView.setPadding(padding, padding, padding, padding);
        textView.setLayoutParams(subtitleLayoutParams);
        textView.setEllipsize(null);

        // When no preset has been applied yet, the new view keeps the default text styling until
        // applyRenderPreset runs.
        if(mSubtitleRenderPreset!=null) {
            applyPresetToView(mSubtitleRenderPreset, textView);
        }
        mTextContainer.addView(textView);
        return textView;
    }

    /**
     * Apply the proper styling defined for this render preset operation to an incoming textView.
     * @param subtitleRenderPreset the {@link SubtitleRenderPreset} to apply to a single TextView.
     * @param textView the TextView to apply the {@link SubtitleRenderPreset} operation to.
     */
    public final void applyPresetToView(final SubtitleRenderPreset subtitleRenderPreset, final TextView textView) {
        // The text size is the base size times the preset's scale. A base of 20 and a scale of 1.5
        // give 30.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mBaseTextSize * subtitleRenderPreset.getTextFontScale());
        textView.setTextColor(subtitleRenderPreset.getTextArgbColor());
        textView.setTypeface(subtitleRenderPreset.mTextType);
        textView.setTransformationMethod(subtitleRenderPreset.mTextTransformationMethod);

        /**
         * Applies the background color and window color to the background drawable of the TextView.
         */
        final GradientDrawable backgroundDrawable = (GradientDrawable) textView.getBackground();
        backgroundDrawable.mutate(); // allows different TextViews to have different properties on the same drawable.
        backgroundDrawable.setColor(subtitleRenderPreset.getBackgroundArgbColor());
        backgroundDrawable.setStroke((int)textView.getResources().getDimension(R.dimen.avod_spacing_micro), subtitleRenderPreset.getWindowArgbColor());

        /**
         * Render the edge style, then set the text again to refresh the rendering of the TextView.
         */
        final EdgeRenderer.EdgeType edgeType = subtitleRenderPreset.mTextEdgeType;
        Objects.requireNonNull(mEdgeRenderer);
        Objects.requireNonNull(edgeType);
        // Edge rendering is looked up by the preset's edge type, and the type must be non-null.
        EdgeRenderer.EDGE_TO_ACTION_MAP.get(edgeType).renderEdge(textView);
        textView.setText(textView.getText(), TextView.BufferType.SPANNABLE);
    }
}
