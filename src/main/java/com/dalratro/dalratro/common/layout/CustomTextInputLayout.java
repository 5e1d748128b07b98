/*
 * Extends the material text input layout to apply one font loaded from assets to the label, the
 * error text and a helper text view it manages itself. Helper text and error display are kept
 * mutually exclusive: turning one on turns the other off, and turning errors off brings stored
 * helper text back. The helper view is created on enable and removed on disable, and its text
 * fades in or out over 200 ms. Helper color and appearance are only stored, and take effect the
 * next time the view is created.
 */
package com.dalratro.dalratro.common.layout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Interpolator;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import com.google.android.material.textfield.TextInputLayout;

import app.epoxy.models.ProfileAttributeIds;

import java.lang.reflect.Field;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

/**
 * Customized version of TextInputLayout that allows for custom fonts
 *
 */

public class CustomTextInputLayout extends TextInputLayout {
    static final Interpolator interpolator = new FastOutSlowInInterpolator();
    private final Typeface typeface;
    private TextView helperTextView;
    private boolean helperTextEnabled;
    private CharSequence helperText;
    private int helperTextAppearance;
    private ColorStateList helperTextColor;
    private boolean errorEnabled;

    public CustomTextInputLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        helperTextEnabled = false;
        errorEnabled = false;
        helperTextAppearance = com.dalratro.dalratro.R.style.HelperTextAppearance;

        // Attribute index 0 supplies the initial helper text and index 1 its color; the array is
        // recycled even if a read throws.
        TypedArray a = getContext().obtainStyledAttributes(attributeSet, ProfileAttributeIds.profileItemAttrs, 0, 0);
        try {
            helperTextColor = a.getColorStateList(1);
            helperText = a.getText(0);
        } finally {
            a.recycle();
        }

        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Proxima-Nova-Regular.otf");
        setTypeface(typeface);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Stored helper text is shown only once an EditText child exists, since the helper view
        // copies that child's padding. The helper TextView added later is not an EditText, so this
        // does not re-enter.
        if (child instanceof EditText) {
            if (!TextUtils.isEmpty(helperText))
                setHelperText(helperText);
        }
    }

    public int getHelperTextAppearance() {
        return helperTextAppearance;
    }

    @Override
    public void setError(CharSequence charSequence) {
        super.setError(charSequence);
        try {
            // Reaches the superclass's private error view by field name; if the field is absent,
            // the exception is swallowed and errors keep the default font.
            Field errorViewField = TextInputLayout.class.getDeclaredField("mErrorView");
            errorViewField.setAccessible(true);

            TextView textView = (TextView) errorViewField.get(this);
            if (textView != null)
                textView.setTypeface(typeface);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void setErrorEnabled(boolean enabled) {
        // The early return also ends the mutual calls between this method and
        // setHelperTextEnabled.
        if (errorEnabled == enabled) return;

        errorEnabled = enabled;
        if (enabled && helperTextEnabled)
            setHelperTextEnabled(false);
        super.setErrorEnabled(enabled);
        if (!enabled && !TextUtils.isEmpty(helperText)) {
            setHelperText(helperText);
        }
    }

    /**
     * Shows the helper text in its own view, fading it in, or fades it out when the text is empty
     *
     * @param helperText the helper text to show
     */
    @Override
    public void setHelperText(CharSequence helperText) {
        this.helperText = helperText;
        // Empty text on a disabled helper only stores the value, without creating a view.
        if (!helperTextEnabled) {
            if (TextUtils.isEmpty(helperText))
                return;
            setHelperTextEnabled(true);
        }

        if (!TextUtils.isEmpty(this.helperText)) {
            helperTextView.setText(this.helperText);
            helperTextView.setVisibility(TextView.VISIBLE);
            ViewCompat.setAlpha(helperTextView, 0.0F);
            // Clearing the listener drops a fade-out listener an earlier call may have set, so
            // this fade-in does not end by blanking and hiding the text.
            ViewCompat.animate(helperTextView).alpha(1.0F).setDuration(200L).setInterpolator(interpolator).setListener(null).start();
        } else if (helperTextView.getVisibility() == VISIBLE) {
            ViewCompat.animate(helperTextView).alpha(0.0F).setDuration(200L).setInterpolator(interpolator).setListener(
                    new ViewPropertyAnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(View view) {
                            ((TextView) view).setText(null);
                            // INVISIBLE keeps the space the helper line occupied.
                            view.setVisibility(INVISIBLE);
                        }
                    }).start();
        }
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    }

    /**
     * Sets the text appearance used when the helper text view is created
     *
     * @param helperTextAppearance style resource for the helper text
     */
    public void setHelperTextAppearance(int helperTextAppearance) {
        this.helperTextAppearance = helperTextAppearance;
    }

    @Override
    public void setHelperTextColor(ColorStateList colorStateList) {
        this.helperTextColor = colorStateList;
    }

    @Override
    public void setHelperTextEnabled(boolean enabled) {
        if (helperTextEnabled == enabled) return;

        if (enabled && errorEnabled)
            setErrorEnabled(false);

        // Rechecked because setErrorEnabled(false) above can call setHelperText, which enables the
        // helper and creates its view in a nested call; without this check a second view would be
        // added.
        if (helperTextEnabled != enabled) {
            if (enabled) {
                helperTextView = new TextView(getContext());
                helperTextView.setTextAppearance(getContext(), helperTextAppearance);
                helperTextView.setTypeface(typeface);
                if (helperTextColor != null)
                    helperTextView.setTextColor(helperTextColor);

                helperTextView.setText(helperText);
                helperTextView.setVisibility(VISIBLE);
                addView(helperTextView);
                if (helperTextView != null && getEditText() != null) {
                    // Matches the EditText's start, end and bottom padding so the helper text
                    // lines up with the typed text.
                    ViewCompat.setPaddingRelative(this.helperTextView, ViewCompat.getPaddingStart(getEditText()), 0, ViewCompat.getPaddingEnd(getEditText()), getEditText().getPaddingBottom());
                }
            } else {
                removeView(helperTextView);
                helperTextView = null;
            }
            helperTextEnabled = enabled;
        }
    }
}
