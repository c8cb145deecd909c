/*
 * Lays children out by gravity like a frame layout, but clamps every child so it starts and ends
 * inside the padded content area. Measuring passes the parent specs straight to each child.
 * onLayout turns each child's gravity into a START, CENTER or END alignment per axis. It gets the
 * offset from getStartOffset and cuts the right and bottom edges at the content bounds.
 */
package com.amazon.video.sdk.avod.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class FitInFrameLayout extends FrameLayout {

    public enum Alignment {
        START,
        CENTER,
        END
    }

    @Override
    public void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // Margins and used space are not subtracted here. Children are measured against the full
        // parent spec, and margins only shift their position during layout.
        measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
    }

    private int getViewLayoutDirection() {
        return getLayoutDirection();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = ((right - left) - getPaddingLeft()) - getPaddingRight();
        // A padding larger than the view gives a zero-sized content area instead of a negative
        // one.
        int availableWidth = Math.max(0, width);
        int height = ((bottom - top) - getPaddingTop()) - getPaddingBottom();
        int availableHeight = Math.max(0, height);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // Gone children are not laid out.
            if (child.getVisibility() != View.GONE) {
                // alignment starts as START and is reused below as the vertical alignment.
                Alignment alignment = Alignment.START;
                Alignment endAlignment = Alignment.END;
                Alignment centerAlignment = Alignment.CENTER;
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) child.getLayoutParams();
                int childWidth = Math.max(0, child.getMeasuredWidth());
                // Resolves START and END for the layout direction; anything but center and right
                // is left.
                int horizontalGravity = Gravity.getAbsoluteGravity(layoutParams.gravity, getViewLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
                Alignment horizontalAlignment = alignment;
                if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
                    horizontalAlignment = centerAlignment;
                } else if (horizontalGravity == Gravity.RIGHT) {
                    horizontalAlignment = endAlignment;
                }
                int leftOffset = getStartOffset(horizontalAlignment, layoutParams.leftMargin, layoutParams.rightMargin, availableWidth, childWidth);
                int childHeight = Math.max(0, child.getMeasuredHeight());
                // Anything but center and bottom aligns to the top.
                int verticalGravity = layoutParams.gravity & Gravity.VERTICAL_GRAVITY_MASK;
                if (verticalGravity == Gravity.CENTER_VERTICAL) {
                    alignment = centerAlignment;
                } else if (verticalGravity == Gravity.BOTTOM) {
                    alignment = endAlignment;
                }
                int topOffset = getStartOffset(alignment, layoutParams.topMargin, layoutParams.bottomMargin, availableHeight, childHeight);
                int childLeft = getPaddingLeft() + leftOffset;
                int childTop = getPaddingTop() + topOffset;
                // Right and bottom are capped at the content edge, so a child measured larger than
                // the area is laid out smaller than its measured size.
                child.layout(childLeft, childTop, Math.min(childWidth + childLeft, getPaddingLeft() + availableWidth), Math.min(childHeight + childTop, getPaddingTop() + availableHeight));
            }
        }
    }

    // Offset of the child inside the available length, clamped so it stays within bounds
    public static int getStartOffset(Alignment alignment, int marginStart, int marginEnd, int availableLength, int childLength) {
        int offset = marginStart;
        int ordinal = alignment.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal == 2) {
                    offset = (availableLength - marginEnd) - childLength;
                } else {
                    throw new IllegalStateException("Unexpected alignment: " + alignment);
                }
            } else {
                offset = ((availableLength - marginEnd) + marginStart - childLength) / 2;
            }
        }
        if (offset <= 0) {
            return 0;
        }
        return offset + childLength > availableLength ? Math.max(0, availableLength - childLength) : offset;
    }

    public FitInFrameLayout(Context context) {
        super(context);
    }

    public FitInFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
