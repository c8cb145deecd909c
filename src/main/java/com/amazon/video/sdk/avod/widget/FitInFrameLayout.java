package com.amazon.video.sdk.avod.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout that positions children by gravity but clamps each one to the padded area so none
 * extends past it.
 */
public class FitInFrameLayout extends FrameLayout {

    public enum Alignment {
        START,
        CENTER,
        END
    }

    @Override
    public void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // Margins are left out of measurement, so children measure against the full parent spec
        // and margins only shift position.
        measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
    }

    private int getViewLayoutDirection() {
        return getLayoutDirection();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = ((right - left) - getPaddingLeft()) - getPaddingRight();
        // Clamped to 0 when the padding is larger than the view.
        int max = Math.max(0, width);
        int height = ((bottom - top) - getPaddingTop()) - getPaddingBottom();
        int max2 = Math.max(0, height);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            // Gone children are not laid out.
            if (childAt.getVisibility() != View.GONE) {
                Alignment alignment = Alignment.START;
                Alignment alignment2 = Alignment.END;
                Alignment alignment3 = Alignment.CENTER;
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) childAt.getLayoutParams();
                int max3 = Math.max(0, childAt.getMeasuredWidth());
                // Resolves START and END for the layout direction; anything but center and right
                // is left.
                int gravity = Gravity.getAbsoluteGravity(layoutParams.gravity, getViewLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
                Alignment horizontalAlignment = alignment;
                if (gravity == Gravity.CENTER_HORIZONTAL) {
                    horizontalAlignment = alignment3;
                } else if (gravity == Gravity.RIGHT) {
                    horizontalAlignment = alignment2;
                }
                int startOffset = getStartOffset(horizontalAlignment, layoutParams.leftMargin, layoutParams.rightMargin, max, max3);
                int max4 = Math.max(0, childAt.getMeasuredHeight());
                // Anything but center and bottom aligns to the top.
                int i2 = layoutParams.gravity & Gravity.VERTICAL_GRAVITY_MASK;
                if (i2 == Gravity.CENTER_VERTICAL) {
                    alignment = alignment3;
                } else if (i2 == Gravity.BOTTOM) {
                    alignment = alignment2;
                }
                int startOffset2 = getStartOffset(alignment, layoutParams.topMargin, layoutParams.bottomMargin, max2, max4);
                int paddingLeft = getPaddingLeft() + startOffset;
                int paddingTop = getPaddingTop() + startOffset2;
                // Right and bottom are clamped as well, so a child larger than the space is cut
                // down to the padded area.
                childAt.layout(paddingLeft, paddingTop, Math.min(max3 + paddingLeft, getPaddingLeft() + max), Math.min(max4 + paddingTop, getPaddingTop() + max2));
            }
        }
    }

    // Offset of the child inside the available length, clamped so it stays within bounds
    public static int getStartOffset(Alignment alignment, int marginStart, int marginEnd, int availableLength, int childLength) {
        int i = marginStart;
        int ordinal = alignment.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal == 2) {
                    // End alignment: available 100, end margin 0, child 40 gives 60.
                    i = (availableLength - marginEnd) - childLength;
                } else {
                    throw new IllegalStateException("Unexpected alignment: " + alignment);
                }
            } else {
                // Centers between the margins: available 100, margins 10 and 10, child 40 gives
                // (90 + 10 - 40) / 2 = 30.
                i = ((availableLength - marginEnd) + marginStart - childLength) / 2;
            }
        }
        // Negative offsets become 0; a child that would overflow the end is pulled back to end
        // flush, never before 0. Available 100, child 120 gives 0.
        if (i <= 0) {
            return 0;
        }
        return i + childLength > availableLength ? Math.max(0, availableLength - childLength) : i;
    }

    public FitInFrameLayout(Context context) {
        super(context);
    }

    public FitInFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
