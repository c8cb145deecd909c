/*
 * Lays out the current composite subtitle onscreen, one pooled TextView per text element.
 * showSubtitle first hides every tracked view and marks all pool entries free. Then, for each
 * element, it claims a free TextView (or creates one) under the pool mutex, splits the text into
 * lines, attaches annotations to lines, estimates the box size, turns origin and extent
 * percentages into margins, and sets Html-parsed content through SubtitleTagHandler.
 * initializeViews must run first; until it sets mIsViewInitialized, the view methods return early
 * through checkViewInitialized. setSubtitle and applyLanguageCode only store state for the next
 * showSubtitle, while applyRenderPreset restyles every tracked view and is kept for views created
 * later.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amazon.avod.core.subtitle.SubtitleFontStyleType;
import com.amazon.avod.core.subtitle.SubtitleRegionWritingMode;
import com.amazon.avod.playbackclient.subtitle.SubtitleEventReporter;
import com.amazon.avod.playbackclient.subtitle.internal.CompositeSubtitleElement;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleAnnotationElement;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleAttribute;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleConfig;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleElement;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleStyleElement;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleTagHandler;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleTextElement;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleTextStyle;
import com.amazon.avod.playbackclient.subtitle.internal.TTMLV2CanvasUtil;
import com.amazon.avod.playbackclient.subtitle.internal.attributes.Dimension;
import com.amazon.avod.playbackclient.subtitle.views.SubtitleTextController;
import com.amazon.avod.playbackclient.subtitle.views.util.EdgeRenderer;
import com.amazon.avod.playbackclient.subtitle.views.util.SubtitleRenderPreset;
import com.amazon.avod.util.DLog;
import com.amazon.imdb.tv.mobile.app.R;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Responsible for applying all layout data and updating a simple textView in the
 * {@link SubtitleTextController}.
 */
public class TTMLV2SubtitleTextController extends SubtitleTextController {

    /**
     * This is used strictly to hold data related to the sizing of the subtitle.
     */
    public class SubtitleViewFormatter {
        /**
         * This is the same Point the constructor fills with the default display size, so every
         * margin computed later is a percentage of these x and y values.
         */
        public final Point mDisplaySize;
        public final SubtitleConfig mConfig;

        /**
         * Reads the display through the enclosing controller's mRootView, so this can only be
         * built after initializeViews has assigned it. The size is measured once here and is not
         * refreshed later.
         */
        public SubtitleViewFormatter(final Point displaySize, final SubtitleConfig subtitleConfig) {
            Preconditions.checkNotNull(displaySize, "displaySize");
            mDisplaySize = displaySize;
            Preconditions.checkNotNull(subtitleConfig, "subtitleConfig");
            mConfig = subtitleConfig;
            // Fill the given point with the current size of the default display.
            Display display = ((WindowManager) mRootView.getContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            // getSize writes into the passed point, which is already stored as mDisplaySize, so
            // the field holds the measured size.
            display.getSize(displaySize);
            DLog.logf("SubtitleText: display initialized to %s", displaySize);
        }

        /**
         * Apply the percentage to the size of a dimension.
         */
        public final int applyPct(final int originalDimension, final double pct) {
            // pct is a percentage in units of one hundred. Example: 1920 and 10.5 give
            // round(20160.0) = 20160, then 20160 / 100 = 201.6, which rounds to 202. A negative
            // pct yields a negative result.
            return Math.round(((float) Math.round(originalDimension * pct)) / 100f);
        }
    }

    /**
     * Starts as NO_CAPTION, so setSubtitle and showSubtitle can read mText and the element list
     * before any real subtitle arrives.
     */
    public CompositeSubtitleElement mCurrentSubtitle;
    public ViewGroup mRootView;
    /** The default padding at the bottom of the subtitle text. */
    public int mBasePaddingVertical;
    /** The default horizontal padding of the subtitle. */
    public int mBasePaddingHorizontal;
    public int mMenuShowingPadding;

    /** Renders the styling visual edge types that the {@link SubtitleRenderPreset} knows about. */
    public final EdgeRenderer mEdgeRenderer;
    /** Pool of {@link TextView}s that render the sub-text onscreen. */
    public TTMLV2TextViewPool mTextViewPool;
    /** The {@link FrameLayout} that holds the {@link #mTextViewPool}'s TextViews. */
    public FrameLayout mTextContainer;
    /** Object used to format values we currently have onto the sub-TextView. */
    public SubtitleViewFormatter mFormatter;

    /** The currently instantiated languageCode set via {@link #applyLanguageCode(String)}. */
    public String mCurrentLanguageCode;

    /**
     * Touches no views; mRootView, the pool, the container and the formatter stay null until
     * initializeViews runs.
     */
    public TTMLV2SubtitleTextController() {
        super();
        mCurrentSubtitle = CompositeSubtitleElement.NO_CAPTION;
        mEdgeRenderer = new EdgeRenderer();
    }

    @Override
    public void reset() {
        if (!checkViewInitialized("reset")) {
            return;
        }
        int padding = mBasePaddingVertical;
        DLog.devf("SubtitleText: reset spacing for controller. mBasePaddingVertical: %d", mBasePaddingVertical);
        // Restores the container padding: the horizontal base padding goes on both sides, the
        // vertical base padding only at the bottom, and the top is zero.
        mTextContainer.setPadding(mBasePaddingHorizontal, 0, mBasePaddingHorizontal, padding);
    }

    @Override
    public void setSubtitle(final CompositeSubtitleElement subtitle) {
        // A new element whose text equals the current one is ignored. Its regions, styles, origins
        // and extents are therefore not picked up, and the earlier element keeps being rendered.
        if (!(mCurrentSubtitle.mText.equals(subtitle.mText))) {
            Preconditions.checkNotNull(subtitle, "subtitle");
            mCurrentSubtitle = subtitle;
        }
    }

    /**
     * The event reporter is not stored; nothing in this controller reports events.
     */
    @Override
    public void initialize(SubtitleEventReporter eventReporter) {}

    @Override
    public void initializeViews(final ViewGroup rootView) {
        Preconditions.checkNotNull(rootView, "rootView");
        mRootView = rootView;
        // The root layout must contain a FrameLayout with id SubtitleContainer; otherwise
        // requireNonNull throws a NullPointerException here.
        mTextContainer = Objects.requireNonNull(
                (FrameLayout)mRootView.findViewById(R.id.SubtitleContainer));
        // The pool looks up the same container and the sample SubtitleView TextView inside it, so
        // it needs mRootView assigned first.
        mTextViewPool = new TTMLV2TextViewPool(mRootView, mEdgeRenderer);
        final Resources resources = mRootView.getResources();
        mBasePaddingVertical =
                resources.getDimensionPixelSize(R.dimen.avod_subtitle_full_screen_bottom_padding);
        mBasePaddingHorizontal =
                resources.getDimensionPixelSize(R.dimen.avod_subtitle_full_screen_horizontal_padding);
        // Must come after mRootView is assigned, because the formatter's constructor reaches the
        // WindowManager through mRootView's context.
        mFormatter = new SubtitleViewFormatter(new Point(), SubtitleConfig.SingletonHolder.sInstance);
        mMenuShowingPadding = resources.getDimensionPixelSize(R.dimen.avod_subtitle_with_menu_bottom_padding);
        resources.getString(R.string.AV_MOBILE_ANDROID_PLAYER_SUBTITLE_SAMPLE_TEXT);

        // The flag is set only after every field is ready, so the guarded methods stay no-ops
        // until then. The pool was just created, so its tracker is empty and hideSubtitle hides
        // nothing yet; the sample TextView is tracked only once applyRenderPreset adds it.
        mIsViewInitialized.set(true);
        hideSubtitle();
    }

    @Override
    public void showSubtitle() {
        if (!checkViewInitialized("showSubtitle")) {
            return;
        }
        // Hide all previously shown text views
        hideSubtitle();

        // With no text elements, the views hidden above stay hidden, so an empty subtitle clears
        // the screen.
        if(mCurrentSubtitle.mSubtitleTextElements.size() == 0){
            return;
        }
        // Make all current text views in tracker available
        final TTMLV2TextViewPool textViewPool = mTextViewPool;
        // Only values of existing keys change while iterating, so the HashMap is not structurally
        // modified and iteration does not fail.
        synchronized (textViewPool.mMutex) {
            for (Map.Entry<TextView, Boolean> tvEntry : textViewPool.mTextViewTracker.entrySet()) {
                textViewPool.mTextViewTracker.put(tvEntry.getKey(), false);
            }
        }
        // Each text element gets its own TextView. The pool grows when there are more elements
        // than tracked views and never shrinks.
        for(SubtitleTextElement subtitleTextElement : mCurrentSubtitle.mSubtitleTextElements) {
            // acquire a textView that is not in use, or create a new one if none is available
            TextView textView = null;
            // HashMap iteration order is unspecified, so which free view is chosen can vary
            // between calls.
            synchronized (mTextViewPool.mMutex) {
                for (Map.Entry<TextView, Boolean> tvEntry : mTextViewPool.mTextViewTracker.entrySet()) {
                    if (!tvEntry.getValue()) {
                        textView = tvEntry.getKey();
                        break;
                    }
                }
                if (textView == null) {
                    textView = mTextViewPool.createTextView();
                }
                // Marked as in use before the next element is handled, so two elements never share
                // one view within a call.
                mTextViewPool.mTextViewTracker.put(textView, true);
            }
            /**
             * INFO: The code below applies the styling to a {@link TextView}.
             * Extra styling is applied in {@link SubtitleTagHandler} because some attributes cannot be set on the
             * TextView object directly.
             */
            final boolean isVertical = subtitleTextElement.mRegionElement != null && subtitleTextElement.mRegionElement.isVertical();

            final SubtitleViewFormatter formatter = mFormatter;
            // canvasUtil gathers the per-line elements, writing mode and computed sizes that
            // SubtitleTagHandler and getWidth, getHeight and getGravity read later.
            final TTMLV2CanvasUtil canvasUtil = new TTMLV2CanvasUtil(textView,subtitleTextElement,isVertical);



            Preconditions.checkNotNull(subtitleTextElement, "element");


            final SubtitleRegionWritingMode tbrl = SubtitleRegionWritingMode.TBRL;
            final String lineSeparator = TTMLV2CanvasUtil.LINE_SEPARATOR;
            final int separatorLength = lineSeparator.length();
            // This is the raw text that is later given to Html.fromHtml, and all start and end
            // indices below count positions in this string.
            final String subtitleText = canvasUtil.mSubtitleTextElement.mSubtitleText;
            int startIndex = 0;
            int endIndex;
            // Keyed by each line's start index, so floorEntry can find the line that begins at or
            // before an annotation's start.
            final TreeMap<Integer, SubtitleElement> subtitleElementsMap = new TreeMap<>();

            canvasUtil.mSubtitleElements = new ArrayList<>();

            // Split the subtitle text into one SubtitleElement per line, keyed by the line's start index.
            String[] subtitleLines = subtitleText.split(lineSeparator);
            for (String singleLineSubtitleText:subtitleLines){
                endIndex = startIndex + singleLineSubtitleText.length();

                final List<SubtitleAnnotationElement> beforeAnnotationElements = new ArrayList<>();
                final List<SubtitleAnnotationElement> afterAnnotationElements = new ArrayList<>();

                final List<SubtitleTextStyle> StyleElements = new ArrayList<>();
                // keep only the text combine styles that fall within this line
                for (SubtitleTextStyle subtitleTextStyle:canvasUtil.mSubtitleTextElement.mTextStyles){
                    // Only text-combine styles lying wholly inside this line are kept. A style
                    // that crosses a separator is attached to neither line.
                    if(subtitleTextStyle.mHasTextCombineTag && subtitleTextStyle.getStart() >= startIndex && subtitleTextStyle.getEnd() <= endIndex ){
                        StyleElements.add(subtitleTextStyle);
                    }
                }

                final SubtitleElement subtitleElement = new SubtitleElement(startIndex, endIndex, singleLineSubtitleText,
                        beforeAnnotationElements, afterAnnotationElements, StyleElements);
                subtitleElementsMap.put(startIndex, subtitleElement);
                canvasUtil.mSubtitleElements.add(subtitleElement);
                /**
                 * the start of the next line is moved past the separator
                 * */
                startIndex = endIndex + separatorLength;
            }

            // Without a region element, the mode is derived from canvasUtil's vertical flag;
            // otherwise the region's own writing mode is used unchanged.
            if (canvasUtil.mSubtitleTextElement.mRegionElement == null) {
                SubtitleRegionWritingMode writeMode = canvasUtil.mIsVertical ? tbrl : SubtitleRegionWritingMode.LRTB;
                canvasUtil.mWritingMode = new AtomicReference<>(writeMode);
            } else {
                SubtitleRegionWritingMode writeMode = canvasUtil.mSubtitleTextElement.mRegionElement.getWriteMode();

                canvasUtil.mWritingMode = new AtomicReference<>(writeMode);
            }

            // TODO: this algorithm can be improved upon if annotations set up in ordered list by start index, as they can be read using a single pointer.
            for (SubtitleAnnotationElement annotationElement : canvasUtil.mSubtitleTextElement.mAnnotationElements) {
                // An annotation is dropped when no line starts at or before it, or when it ends
                // past that line's end. For example, an annotation spanning 1..4 against a line
                // spanning [0, 2] is dropped because 2 < 4.
                final Map.Entry<Integer, SubtitleElement> foundEntry = subtitleElementsMap.floorEntry(annotationElement.getStart());
                if (foundEntry == null || foundEntry.getValue().getEndIndex() < annotationElement.getEnd()) {
                    DLog.logf("TTMLV2: Current annotation element is not falling into any subtitle line window, dropping SubtitleElement: %s", annotationElement);
                } else {
                    final SubtitleRegionWritingMode outsideRl = SubtitleRegionWritingMode.TBLR;
                    // The first two text positions do not depend on the writing mode, the side positions do.
                    switch (annotationElement.mTextPosition.ordinal()) {
                        case 0:
                            foundEntry.getValue().mBeforeAnnotationElements.add(annotationElement);
                            break;
                        case 1:
                            foundEntry.getValue().mAfterAnnotationElements.add(annotationElement);
                            break;
                        case 2:
                            if (canvasUtil.mWritingMode.get() == tbrl) {
                                foundEntry.getValue().mAfterAnnotationElements.add(annotationElement);
                            } else if(canvasUtil.mWritingMode.get() == outsideRl) {
                                foundEntry.getValue().mBeforeAnnotationElements.add(annotationElement);
                            } else{
                                DLog.warnf("TTMLV2: annotationElement: %s, has invalid writingMode: %s", annotationElement, canvasUtil.mWritingMode.get() );
                            }
                            break;
                        case 3:
                            if (canvasUtil.mWritingMode.get() == tbrl) {
                                foundEntry.getValue().mBeforeAnnotationElements.add(annotationElement);
                            } else if(canvasUtil.mWritingMode.get() == outsideRl) {
                                foundEntry.getValue().mAfterAnnotationElements.add(annotationElement);
                            } else{
                                DLog.warnf("TTMLV2: annotationElement: %s, has invalid writingMode: %s", annotationElement, canvasUtil.mWritingMode.get() );
                            }
                            break;
                        default:
                            DLog.warnf("TTMLV2: annotationElement: %s, has invalid TextPosition", annotationElement );
                    }
                }
            }
            // The paint's size must be set before the measurements below use it.
            canvasUtil.mPaint.setTextSize(canvasUtil.mTextSize);

            int estimatedHeight = 0;
            int estimatedWidth = 0;
            // Each line adds its thickness to estimatedWidth, while estimatedHeight keeps the
            // longest line. Example: line height 40, ruby scale 0.5, and annotations on both sides
            // give 40 + 20 + 20 = 80.
            for (SubtitleElement element:canvasUtil.mSubtitleElements){
                int maxLineHeight = canvasUtil.mTextView.getLineHeight();
                if(canvasUtil.mIsVertical && element.hasTextCombineElements()) {
                    // horizontal text combined into vertical text: width and height are swapped
                    maxLineHeight = Math.max(maxLineHeight, canvasUtil.measureWidthForTextCombineText(element));
                    estimatedHeight = Math.max(estimatedHeight, canvasUtil.measureHeightForTextCombineElementWithOffSets(element));
                }else{
                    estimatedHeight = (int)Math.max(estimatedHeight, canvasUtil.getSubtitleTextLineMeasuredSize(element));
                }
                // annotations before or after the line take extra room scaled by the ruby scale
                if(element.mBeforeAnnotationElements.size()>0){
                    // The int cast truncates after each addition, so fractional ruby heights are
                    // lost per side.
                    maxLineHeight=(int)(canvasUtil.mTextView.getLineHeight()*canvasUtil.mRubyScale+maxLineHeight);
                }
                if(element.mAfterAnnotationElements.size()>0){
                    maxLineHeight=(int)(canvasUtil.mTextView.getLineHeight()*canvasUtil.mRubyScale+maxLineHeight);
                }

                estimatedWidth+=maxLineHeight;
            }


            // Vertical lines stack side by side, so the summed thickness becomes the width and the
            // longest line the height; horizontal text swaps the two.
            final int combinedHorizontalSize = canvasUtil.mIsVertical ? estimatedWidth : estimatedHeight;


            final int calculatedWidth =  combinedHorizontalSize+canvasUtil.mTextView.getPaddingLeft()+canvasUtil.mTextView.getPaddingRight();
            final int calculatedHeight =  (canvasUtil.mIsVertical ? estimatedHeight : estimatedWidth)+canvasUtil.mTextView.getPaddingTop()+canvasUtil.mTextView.getPaddingBottom();

            // Both sizes include the TextView's own padding on the matching axis.
            canvasUtil.mCalculatedWidth = new AtomicReference<>(calculatedWidth);
            canvasUtil.mCalculatedHeight = new AtomicReference<>(calculatedHeight);
            canvasUtil.mCalculatedWidth.get();
            canvasUtil.mCalculatedHeight.get();
            DLog.devf("SubtitleText: measured subtitle TextView, text=%s", subtitleText);

            final FrameLayout.LayoutParams subtitleLayoutParams;
            if (textView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                subtitleLayoutParams = (FrameLayout.LayoutParams) textView.getLayoutParams();
            } else {
                // A reused view keeps its previous params object; fresh ones are created only when
                // the view has no FrameLayout params.
                subtitleLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
            }

            final Dimension extent;
            // With dynamic positioning, an AUTO or default TTML extent is replaced by the
            // composite's per-orientation fallback extent; any other extent is used as given.
            if (formatter.mConfig.isDynamicPositioningEnabled()) {
                CompositeSubtitleElement subtitleElement = mCurrentSubtitle;
                Dimension extentOfTTMLSubtitle = subtitleElement.getExtent();
                if (extentOfTTMLSubtitle.equals(Dimension.AUTO)
                        || extentOfTTMLSubtitle.equals(SubtitleAttribute.Defaults.EXTENT)) {
                    extent = isVertical ?
                            mCurrentSubtitle.mVerticalSubtitleExtent : mCurrentSubtitle.mHorizontalSubtitleExtent;
                } else {
                    extent = extentOfTTMLSubtitle;
                }
            } else {
                /*
                 * Without dynamic positioning, use the default value.
                 */
                extent = SubtitleAttribute.Defaults.EXTENT;
            }
            final int gravity;
            if(formatter.mConfig.isDynamicPositioningEnabled()){ 
               // The gravity comes from canvasUtil and also picks the fallback origin below.
               gravity = canvasUtil.getGravity();
            } else {
                // Without dynamic positioning the box always sits at the bottom and is centred
                // horizontally inside the default origin and extent.
                gravity  = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            }

            /*
             * Get the origin determined by the gravity.
             */
            final Dimension origin;
            if (formatter.mConfig.isDynamicPositioningEnabled()) {
                CompositeSubtitleElement subtitleElement = mCurrentSubtitle;
                Dimension originOfTTMLSubtitle = subtitleElement.getOrigin();
                if (originOfTTMLSubtitle.equals(Dimension.AUTO)
                        || originOfTTMLSubtitle.equals(SubtitleAttribute.Defaults.ORIGIN)) {
                    // Only these three gravities have a fallback origin. Any other gravity,
                    // including the bottom-centre case, uses the default origin.
                    switch (gravity) {
                        case Gravity.CENTER_VERTICAL | Gravity.LEFT:
                            origin = subtitleElement.mSubtitleLeftOrigin;
                            break;
                        case Gravity.CENTER_VERTICAL | Gravity.RIGHT:
                            origin = subtitleElement.mSubtitleRightOrigin;
                            break;
                        case Gravity.TOP | Gravity.CENTER_HORIZONTAL:
                            origin = subtitleElement.mSubtitleTopOrigin;
                            break;
                        default:
                            origin = SubtitleAttribute.Defaults.ORIGIN;
                            break;
                    }
                } else {
                    origin = originOfTTMLSubtitle;
                }
            } else {
                /*
                 * If we don't support dynamic positioning, use the default origin.
                 */
                origin = SubtitleAttribute.Defaults.ORIGIN;
            }

            final String languageCode = mCurrentLanguageCode;
            // SubtitleTagHandler handles the tags Html does not know, using canvasUtil's line and
            // annotation data. The language code is null if applyLanguageCode was never called.
            final Spanned content = Html.fromHtml(
                    subtitleText,
                    null /* imageGetter */,
                    new SubtitleTagHandler(subtitleTextElement,canvasUtil, languageCode));

            // Origin and extent are percentages of the display. Example: 1920x1080, origin (10,
            // 80), extent (80, 10) gives left 192, top 864, right 192 (100 - 10 - 80 = 10), and
            // bottom 108.
            subtitleLayoutParams.leftMargin = formatter.applyPct(formatter.mDisplaySize.x, origin.getX());
            subtitleLayoutParams.topMargin = formatter.applyPct(formatter.mDisplaySize.y, origin.getY());
            subtitleLayoutParams.rightMargin = formatter.applyPct(formatter.mDisplaySize.x, 100 - origin.getX() - extent.getX());
            subtitleLayoutParams.bottomMargin = formatter.applyPct(formatter.mDisplaySize.y, 100 - origin.getY() - extent.getY());
            subtitleLayoutParams.gravity = gravity;

            // The typeface is changed only when the element has a style element; otherwise the
            // view keeps whatever typeface it last had.
            if (subtitleTextElement.mStyleElement != null) {
                SubtitleFontStyleType style = SubtitleFontStyleType.NORMAL;
                final SubtitleStyleElement styleElement = canvasUtil.mSubtitleTextElement.mStyleElement;
                if (styleElement != null) {
                    final String fontStyle = styleElement.getFontStyle();
                    if (fontStyle != null) {
                        for (SubtitleFontStyleType fontStyleType : SubtitleFontStyleType.values()) {
                            // Case-insensitive match against each type's attribute; an unmatched
                            // or missing font style stays NORMAL.
                            if (fontStyle.equalsIgnoreCase(fontStyleType.mAttribute)) {
                                style = fontStyleType;
                                break;
                            }
                        }
                    }
                }
                // Ordinals 1 and 2 map to italic, so this depends on the declaration order of
                // SubtitleFontStyleType.
                switch (style.ordinal()) {
                    // slanted font styles
                    case 1:
                    case 2:
                        textView.setTypeface(textView.getTypeface(), Typeface.ITALIC);
                        break;
                    default:
                        textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
                        break;
                }
            }
            // The pixel width and height from canvasUtil fix the TextView's size, even though its
            // layout params wrap content.
            textView.setWidth(canvasUtil.getWidth());
            textView.setHeight(canvasUtil.getHeight());

            textView.setText(content);
            textView.setLayoutParams(subtitleLayoutParams);
            textView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void applyRenderPreset(final SubtitleRenderPreset subtitleRenderPreset) {
        // The null check runs before the initialization check, so a null preset throws even while
        // views are not ready.
        Preconditions.checkNotNull(subtitleRenderPreset, "Cannot set null subtitle preset");
        if (!checkViewInitialized("applyRenderPreset")) {
            return;
        }
        DLog.devf("applying renderPreset");
        final TTMLV2TextViewPool textViewPool = mTextViewPool;
        synchronized (textViewPool.mMutex) {
            /**
             * Without any tracked TextView yet, the sample TextView from the layout becomes the first one.
             */
            if(textViewPool.mTextViewTracker.size() == 0) {
                textViewPool.mSubtitleTextView.setEllipsize(null);
                textViewPool.mTextViewTracker.put(textViewPool.mSubtitleTextView, false);
            }
            for (Map.Entry<TextView, Boolean> tvEntry : textViewPool.mTextViewTracker.entrySet()) {
                textViewPool.applyPresetToView(subtitleRenderPreset, tvEntry.getKey());
            }
            /**
             * New TextViews are styled with this preset when they are created.
             */
            textViewPool.mSubtitleRenderPreset = subtitleRenderPreset;
        }
    }

    @Override
    public void hideSubtitle() {
        if (!checkViewInitialized("hideSubtitle")) {
            return;
        }
        final TTMLV2TextViewPool textViewPool = mTextViewPool;
        synchronized (textViewPool.mMutex) {
            // Only visibility changes here; the in-use flags are left as they are until
            // showSubtitle resets them.
            for (Map.Entry<TextView, Boolean> tvEntry : textViewPool.mTextViewTracker.entrySet()) {
                tvEntry.getKey().setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void applyLanguageCode(String languageCode) {
        Preconditions.checkNotNull(languageCode, "languageCode");
        // toLowerCase() uses the device's default locale, and the result is what
        // SubtitleTagHandler receives on the next showSubtitle.
        mCurrentLanguageCode = languageCode.toLowerCase();
    }
}
