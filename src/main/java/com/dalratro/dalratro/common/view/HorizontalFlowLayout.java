/*
 * Lays children out in rows from left to right, wrapping to a new row when the next child plus its
 * horizontal margins and the right padding would pass the width. onMeasure runs the same placement
 * walk only to find the needed height, and onLayout repeats it to position each child, so both
 * wrap rules must stay identical. Children marked GONE take no space.
 */
package com.dalratro.dalratro.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class HorizontalFlowLayout extends RelativeLayout {

    public HorizontalFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the width matters here; children are positioned relative to this view, so l and t
        // are not added.
        int width = r - l;

        int xPos = getPaddingLeft();
        int yPos = getPaddingTop();
        int rowHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                int leftMargin = 0;
                int rightMargin = 0;
                int topMargin = 0;
                int bottomMargin = 0;
                if (child.getLayoutParams() != null &&
                        child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                    leftMargin = lp.leftMargin;
                    rightMargin = lp.rightMargin;
                    topMargin = lp.topMargin;
                    bottomMargin = lp.bottomMargin;
                }

                // E.g. width 300, padding 10 each side, 120-wide children without margins: the
                // first sits at 10 and the second at 130, since 130+120+10=260 fits. The third
                // wraps, because 250+120+10=380 exceeds 300. A first child wider than the row
                // wraps to the same top, since rowHeight is still 0, and overflows the right edge.
                if (xPos + leftMargin + childWidth + rightMargin + getPaddingRight() > width) {
                    xPos = getPaddingLeft();
                    yPos += rowHeight;
                    rowHeight = childHeight + topMargin + bottomMargin;
                } else
                    rowHeight = Math.max(rowHeight, childHeight + topMargin + bottomMargin);

                child.layout(
                        xPos + leftMargin,
                        yPos + topMargin,
                        xPos + childWidth + leftMargin, yPos + childHeight + topMargin
                );
                xPos += childWidth + leftMargin + rightMargin;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super measures the children first; the walk below reads their measured sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int xPos = getPaddingLeft();
        int yPos = getPaddingTop();
        int rowHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                int leftMargin = 0;
                int rightMargin = 0;
                int topMargin = 0;
                int bottomMargin = 0;
                if (child.getLayoutParams() != null &&
                        child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                    leftMargin = lp.leftMargin;
                    rightMargin = lp.rightMargin;
                    topMargin = lp.topMargin;
                    bottomMargin = lp.bottomMargin;
                }

                if (xPos + leftMargin + childWidth + rightMargin + getPaddingRight() > width) {
                    xPos = getPaddingLeft();
                    yPos += rowHeight;
                    rowHeight = childHeight + topMargin + bottomMargin;
                } else
                    rowHeight = Math.max(rowHeight, childHeight + topMargin + bottomMargin);
                xPos += childWidth + leftMargin + rightMargin;
            }
        }

        // Height is the last row's top, plus that row's tallest child with vertical margins, plus
        // bottom padding.
        int wantedHeight = yPos + (rowHeight + getPaddingBottom());

        // Width is always the spec size, whatever its mode.
        int measuredWidth = width;

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // UNSPECIFIED, or AT_MOST with a smaller need, takes the wanted height. EXACTLY, or an
        // AT_MOST limit the rows exceed, takes the spec size, so rows beyond it fall outside the
        // view.
        int measuredHeight = (heightMode == MeasureSpec.UNSPECIFIED ||
                (heightMode == MeasureSpec.AT_MOST && wantedHeight < height)) ?
                wantedHeight : height;

        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
