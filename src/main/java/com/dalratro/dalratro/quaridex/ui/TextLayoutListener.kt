/*
 * One-shot layout callback that checks whether a title TextView's text is cut off and steers the
 * activity's title truncation. Depending on that check, it shows the titles once they fit, moves
 * the start index back and truncates again, centers the title using the ellipsis count, or hides
 * the title views.
 */
package com.dalratro.dalratro.quaridex.ui

import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import app.util2.ViewHelper

class TextLayoutListener(private val view: TextView, private val activity: QuariDexActivity) :
        ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Removed first, so each registration acts once even if the work below triggers another
        // layout.
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // The cast throws ClassCastException for a TextView that is not an AppCompatTextView.
        val isTruncated = ViewHelper.isTextTruncated(view as AppCompatTextView?)
        if (!isTruncated && activity.forwardIsTitleTruncated()) {
            activity.forwardSetTitleTruncated(false)
            activity.forwardShowTitleViews(true)
        } else if (activity.forwardIsTitleTruncated()) {
            // Still cut off: step the start index back and truncate again
            activity.forwardSetTitleStartIndex(activity.forwardGetTitleStartIndex() - 1)
            activity.forwardTruncateTitles(activity.forwardGetTitleStartIndex())
        } else if (isTruncated && !activity.forwardIsTitleTruncated() ) {
            // Reached when the text is cut off but truncation mode is off.
            activity.forwardCenterTitle(ViewHelper.getEllipsisCount(view as AppCompatTextView?))
        } else {
            // Reached only when the text fits and no truncation is in progress.
            activity.forwardShowTitleViews(false)
        }
    }
}
