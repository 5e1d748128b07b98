/*
 * Paints one drawable as a scrim over the system window inset bands while content scrolls
 * underneath. The drawable is read from attribute index 0; fitSystemWindows stores the insets,
 * turns drawing on and posts a redraw, and draw paints four edge strips over the children. Nothing
 * is painted until both a scrim and insets exist.
 */
package com.dalratro.dalratro.common.base.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ScrollView;

import androidx.core.view.ViewCompat;

import app.epoxy.models.ProfileAttributeIds;

/**
 * A {@link ScrollView} that allows a {@link Drawable} to be drawn over the system window inset areas.
 *
 */

public class ScrimInsetsScrollView extends ScrollView {
    private Drawable scrim;
    private Rect lastInsets;
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initAttributes(context, attributeSet, 0);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ProfileAttributeIds.profileLogInAttrs,
                defStyle, 0);
        if (typedArray == null)
            return;
        scrim = typedArray.getDrawable(0);
        typedArray.recycle();
        // Drawing stays off here; fitSystemWindows turns it on once insets have arrived and a
        // scrim exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (lastInsets != null && scrim != null) {
            final int sc = canvas.save();
            // Shifting by the scroll offset pins the strips to the visible window rather than to
            // the scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Top area
            scrimBounds.set(0, 0, width, lastInsets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom area
            scrimBounds.set(0, height - lastInsets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left area
            scrimBounds.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right area
            scrimBounds.set(width - lastInsets.right, lastInsets.top, width,
                    height - lastInsets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        lastInsets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);

        if (insetsCallback != null)
            insetsCallback.onInsetsChanged(insets);

        // super is not called and true is returned, so the insets are consumed and no padding is
        // applied from them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrim != null)
            scrim.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Cleared on detach so the drawable holds no reference to a detached view.
        if (scrim != null)
            scrim.setCallback(null);
    }

    public void setOnInsetsCallback(OnInsetsCallback listener) {
        insetsCallback = listener;
    }

    public interface OnInsetsCallback {
        public void onInsetsChanged(Rect insets);
    }
}
