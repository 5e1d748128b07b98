/*
 * Restyles the URL spans of a TextView so that links take the text colour with an underline. It
 * also reads the ellipsis count of the last laid-out line to tell whether the text was cut.
 */
package app.util2

import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.URLSpan
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView

/**
 * Small view helpers: link styling and ellipsis checks.
 */
object ViewHelper {

    /** Shows the links in [textView] underlined, in the text's own colour. */
    @JvmStatic
    fun styleLinks(textView: TextView?) {
        textView ?: return
        val text = textView.text ?: return
        // Text that is not already a Spannable is copied into one, because spans can only be
        // swapped on mutable text; the copy is assigned back at the end.
        val spannable = text as? Spannable ?: SpannableString(text)
        for (span in spannable.getSpans(0, spannable.length, URLSpan::class.java)) {
            val start = spannable.getSpanStart(span)
            val end = spannable.getSpanEnd(span)
            // A span cannot be restyled in place, so each URLSpan is removed and replaced at the
            // same range by a subclass that keeps its URL.
            spannable.removeSpan(span)
            spannable.setSpan(object : URLSpan(span.url) {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = textView.currentTextColor
                    ds.isUnderlineText = true
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.text = spannable
    }

    @JvmStatic
    fun applyLinkStyling(textView: AppCompatTextView?) = styleLinks(textView)

    /** Characters cut off at the end of the last line, 0 when nothing is cut or not laid out. */
    @JvmStatic
    fun getEllipsisCount(textView: AppCompatTextView?): Int {
        val layout = textView?.layout ?: return 0
        if (layout.lineCount == 0) {
            return 0
        }
        // Only the last line is checked, since an end ellipsis under a line limit lands there.
        return layout.getEllipsisCount(layout.lineCount - 1)
    }

    @JvmStatic
    fun isTextTruncated(textView: AppCompatTextView?): Boolean = getEllipsisCount(textView) > 0
}
