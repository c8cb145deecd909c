/*
 * Shows subtitle text in an Android view tree. initializeViews must run first: it finds or builds
 * the container and text view under the root, makes a formatter sized to the default display,
 * reads pixel sizes from resources, then marks the views ready and hides the text. setSubtitle
 * only stores an element; showSubtitle hands it to the formatter, which sets text, gravity and
 * margins, and hides the view instead when the text is empty. applyRenderPreset restyles text,
 * background and edges, and reset restores the container padding and hides. Through
 * checkViewInitialized, calls made before setup change no views.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amazon.avod.playbackclient.subtitle.SubtitleEventReporter;
import com.amazon.avod.playbackclient.subtitle.internal.CompositeSubtitleElement;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleAttribute;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleConfig;
import com.amazon.avod.playbackclient.subtitle.internal.attributes.Dimension;
import com.amazon.avod.playbackclient.subtitle.views.SubtitleTextController;
import com.amazon.avod.playbackclient.subtitle.views.util.EdgeRenderer;
import com.amazon.avod.playbackclient.subtitle.views.util.SubtitleRenderPreset;
import com.amazon.avod.util.DLog;
import com.amazon.imdb.tv.mobile.app.R;
import com.amazon.video.sdk.avod.widget.FitInFrameLayout;
import com.google.common.base.Preconditions;

import java.util.Objects;

public class DefaultSubtitleTextController extends SubtitleTextController {
    public ViewGroup mRootView;
    public FitInFrameLayout mTextContainer;
    public TextView mSubtitleTextView;
    public int mBasePaddingHorizontal;
    public int mBasePaddingVertical;
    public int mMenuShowingPadding;
    public int mBaseTextSize;
    /**
     * Starts as NO_CAPTION, so showSubtitle before any setSubtitle still has a non-null element to
     * read.
     */
    public CompositeSubtitleElement mCurrentSubtitle = CompositeSubtitleElement.NO_CAPTION;

    public final EdgeRenderer mEdgeRenderer;
    /**
     * Null until initializeViews builds it; showSubtitle only reaches it after the initialization
     * check passes.
     */
    public SubtitleViewFormatter mFormatter;

    public DefaultSubtitleTextController() {
        mEdgeRenderer = new EdgeRenderer();
    }

    @Override
    public void initialize(final SubtitleEventReporter reporter) {
        // empty; no op
    }

    @Override
    public void initializeViews(final ViewGroup rootView) {
        // Stored first because the formatter constructor below reads the context through
        // mRootView.
        mRootView = Preconditions.checkNotNull(rootView, "rootView");
        // Resolving the R.id fields can throw NoSuchFieldError when those ids cannot be linked;
        // the warning is logged and both views are built in code below.
        try {
            mTextContainer = (FitInFrameLayout)
                    rootView.findViewById(R.id.SubtitleContainer);
            // The text view is only looked up inside a found container; without one it stays null
            // and is created below.
            if (mTextContainer != null) {
                mSubtitleTextView = (TextView)
                        mTextContainer.findViewById(R.id.SubtitleView);
            }
        } catch (NoSuchFieldError e) {
            DLog.warnf("DefaultSubtitleTextController failed to find subtitle container, will attempt to create one.");
        }

        // The fallback container fills the whole root and is added as its last child.
        if (mTextContainer == null) {
            final Context context = mRootView.getContext();
            final FitInFrameLayout subtitleContainer = new FitInFrameLayout(context);
            subtitleContainer.setId(R.id.SubtitleContainer);
            subtitleContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mTextContainer = subtitleContainer;
            mRootView.addView(mTextContainer);
        }

        // The built view wraps its content, sits bottom-centre and gets the bordered window
        // drawable; applyRenderPreset later casts this background to GradientDrawable.
        if (mSubtitleTextView == null) {
            final FrameLayout.LayoutParams subtitleViewParams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final int padding = mRootView.getResources().getDimensionPixelSize(R.dimen.avod_spacing_xxsmall);
            final Context context = mRootView.getContext();
            final TextView subtitleTextView = new TextView(context);
            subtitleTextView.setId(R.id.SubtitleView);
            subtitleTextView.setBackgroundResource(R.drawable.window_with_border);
            subtitleTextView.setLayoutParams(subtitleViewParams);
            subtitleTextView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            subtitleTextView.setPadding(padding, padding, padding, padding);
            mSubtitleTextView = subtitleTextView;
            mTextContainer.addView(mSubtitleTextView);
        }
        // The new Point is filled in place by the formatter constructor with the default display
        // size in pixels.
        mFormatter = new SubtitleViewFormatter(mSubtitleTextView, new Point(), SubtitleConfig.SingletonHolder.sInstance);

        // Read padding configurations
        final Resources resources = mRootView.getResources();
        mBasePaddingVertical = resources.getDimensionPixelSize(R.dimen.avod_subtitle_full_screen_bottom_padding);
        mBasePaddingHorizontal = resources.getDimensionPixelSize(R.dimen.avod_subtitle_full_screen_horizontal_padding);
        mMenuShowingPadding = resources.getDimensionPixelSize(R.dimen.avod_subtitle_with_menu_bottom_padding);
        mBaseTextSize = resources.getDimensionPixelSize(R.dimen.avod_languages_base_text_size);

        // The flag is set before hideSubtitle so that call passes checkViewInitialized and really
        // sets the view GONE.
        mIsViewInitialized.set(true);
        hideSubtitle();

        // Initialize subtitle bottom padding
        final int bottomPadding = mBasePaddingVertical;
        // Horizontal base padding on both sides, none on top and the base value at the bottom;
        // reset applies the same values.
        mTextContainer.setPadding(mBasePaddingHorizontal, 0, mBasePaddingHorizontal, bottomPadding);
    }

    @Override
    public void setSubtitle(final CompositeSubtitleElement subtitle) {
        // Nothing is drawn here; the element waits for the next showSubtitle. Null is rejected.
        this.mCurrentSubtitle = Preconditions.checkNotNull(subtitle, "subtitle");
    }

    @Override
    public void showSubtitle() {
        if (!checkViewInitialized("showSubtitle")) {
            return;
        }
        // Empty text hides the view rather than showing an empty bordered window.
        if (mCurrentSubtitle.mText.isEmpty()) {
            hideSubtitle();
            return;
        }
        // Text, gravity and margins are all set before the view becomes visible.
        mFormatter.applyCurrentSubtitleData(mCurrentSubtitle);

        mSubtitleTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSubtitle() {
        if (checkViewInitialized("hideSubtitle")) {
            mSubtitleTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void reset() {
        // Before initializeViews this does nothing, not even the padding change.
        if (checkViewInitialized("reset")) {
            // Reset subtitle padding to the base values
            final int bottomPadding = mBasePaddingVertical;
            mTextContainer.setPadding(mBasePaddingHorizontal, 0, mBasePaddingHorizontal, bottomPadding);
            hideSubtitle();
        }
    }

    @Override
    public void applyRenderPreset(final SubtitleRenderPreset preset) {
        // The null check comes before the initialization check, so a null preset throws even when
        // no views exist yet.
        Preconditions.checkNotNull(preset, "Cannot set null subtitle preset");
        if (checkViewInitialized("applyRenderPreset")) {
            // Size in pixels is the preset scale times the base size; for example, scale 1.5 with
            // a 20 px base gives 30 px.
            mSubtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, preset.getTextFontScale() * mBaseTextSize);
            mSubtitleTextView.setTextColor(preset.getTextArgbColor());

            mSubtitleTextView.setTypeface(preset.mTextType);
            mSubtitleTextView.setTransformationMethod(preset.mTextTransformationMethod);

            // Set background and window border colors
            final GradientDrawable background = (GradientDrawable) mSubtitleTextView.getBackground();
            // mutate gives this view its own drawable state, so the colour and stroke changes do
            // not carry over to other views that share the same resource.
            background.mutate();
            background.setColor(preset.getBackgroundArgbColor());

            // The micro spacing dimension is truncated to whole pixels for the border width.
            final int lineThickness = (int) mSubtitleTextView.getResources().getDimension(R.dimen.avod_spacing_micro);
            background.setStroke(lineThickness, preset.getWindowArgbColor());

            // Set text edge type
            final EdgeRenderer.EdgeType edgeType = preset.mTextEdgeType;
            Objects.requireNonNull(edgeType);
            // A null edge type throws here instead of failing inside the map lookup; the mapped
            // action applies the edge effect straight to the text view.
            EdgeRenderer.EDGE_TO_ACTION_MAP.get(edgeType).renderEdge(mSubtitleTextView);

            // Re-apply the current text as spannable so the new styling is picked up
            mSubtitleTextView.setText(mSubtitleTextView.getText(), TextView.BufferType.SPANNABLE);
        }
    }

    @Override
    public void applyLanguageCode(final String languageCode) {
        // empty; no op
    }

    /**
     * Makes all subtitle-time-specific modifications on the view to display the element correctly.
     */
    public class SubtitleViewFormatter {
        public final SubtitleConfig mConfig;
        public final TextView mView;
        /**
         * Filled once in the constructor; display changes after that are not read by this class.
         */
        public final Point mDisplaySize;

        public SubtitleViewFormatter(final TextView view, final Point displaySize, final SubtitleConfig subtitleConfig) {
            mView = Preconditions.checkNotNull(view, "view");
            mDisplaySize = Preconditions.checkNotNull(displaySize, "displaySize");
            mConfig = Preconditions.checkNotNull(subtitleConfig, "subtitleConfig");
            // Uses the outer mRootView, so the formatter can only be built after initializeViews
            // has stored the root.
            final Display display = ((WindowManager) mRootView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getSize(displaySize);
            DLog.logf("SubtitleText: display initialized to %s", displaySize);
        }

        /**
         * Applies attributes stored in the {@link CompositeSubtitleElement} to the managed {@link TextView}.
         */
        void applyCurrentSubtitleData(final CompositeSubtitleElement element) {
            Preconditions.checkNotNull(element, "element");
            final int gravity;
            final Dimension origin;
            final Dimension extent;

            final FrameLayout.LayoutParams params;
            // Existing FrameLayout params are reused and edited in place; any other params type is
            // replaced with wrap-content params.
            if (mView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                params = (FrameLayout.LayoutParams) mView.getLayoutParams();
            } else {
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            // When dynamic positioning is off, placement ignores the element: fixed top-centre
            // gravity with the default origin and extent.
            if (mConfig.isDynamicPositioningEnabled()) {
                gravity = element.getGravity();
            } else {
                // Top, center horizontally
                gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            }
            if (mConfig.isDynamicPositioningEnabled()) {
                origin = element.getOrigin();
            } else {
                origin = SubtitleAttribute.Defaults.ORIGIN;
            }
            if (mConfig.isDynamicPositioningEnabled()) {
                extent = element.getExtent();
            } else {
                extent = SubtitleAttribute.Defaults.EXTENT;
            }

            params.gravity = gravity;
            // Origin and extent are percentages of the display. For a 1920 px width, an origin x
            // of 10 and an extent x of 80 give a 192 px left margin and a 192 px right margin,
            // since 100 − 10 − 80 = 10. If origin plus extent is over 100, the right or bottom
            // margin comes out negative.
            params.leftMargin = applyPct(mDisplaySize.x, origin.getX());
            params.topMargin = applyPct(mDisplaySize.y, origin.getY());
            params.rightMargin = applyPct(mDisplaySize.x, 100.0 - origin.getX() - extent.getX());
            params.bottomMargin = applyPct(mDisplaySize.y, 100.0 - origin.getY() - extent.getY());

            mView.setText(element.mText);
            // Text gravity always comes from the element, even when dynamic positioning fixed the
            // layout gravity above.
            mView.setGravity(element.getGravity());
            mView.setLayoutParams(params);
        }

        /**
         * Multiplies the size by the percentage, rounds to a whole number, divides by 100 and
         * rounds again; for example, 1080 × 12.5 = 13500, which gives 135 px, and 1921 × 10.05 =
         * 19306.05, which rounds to 19306 and then to 193.
         */
        public final int applyPct(final int displaySize, final double pct) {
            long roundTenths = Math.round(displaySize * pct);
            return Math.round(roundTenths / 100.0f);
        }
    }
}
