/*
 * Renders an AlertViewModel as a rounded banner: an icon in a colored container beside a tinted
 * text area. The constructor inflates the layout once, then bind must be called to fill it and may
 * be called again to rebind. The style supplies resource IDs that bind resolves through the
 * context, and the title is parsed as HTML with tappable links.
 */
package ui.alert

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.os.Build
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.util2.TextFormatter
import app.util2.ViewHelper
import com.dalratro.dalratro.R

internal class AlertView(context: Context) : ConstraintLayout(context) {
    init {
        val inflater = LayoutInflater.from(context)
        // Passing this as root attaches the inflated children directly to this layout, so the
        // findViewById calls in bind find them.
        inflater.inflate(R.layout.alert_view, this)

        // Children are clipped to this view's outline; the rounded outline itself is installed in
        // bind.
        clipToOutline = true
    }

    fun bind(viewModel: AlertViewModel) {
        // Set on every bind; the outline is recomputed from the view's current size whenever
        // Android asks for it.
        outlineProvider = roundedOutlineProvider

        findViewById<ImageView>(R.id.alert_view_image_view).also {
            it.setImageResource(viewModel.style.getIcon(context))
            // Tints the icon opaque white, whatever its original colors.
            it.setColorFilter(Color.argb(255, 255, 255, 255))
        }

        // getColor returns a color resource ID, which context.getColor turns into the actual color
        // value.
        findViewById<ConstraintLayout>(R.id.alert_view_image_container)
            .setBackgroundColor(context.getColor(viewModel.style.getColor(context)))

        findViewById<TextView>(R.id.alert_view_text_view).also {
            it.setBackgroundColor(context.getColor(viewModel.style.getBackgroundColor(context)))

            // The PrintStyle branch and the else branch run the same steps, so every style gets
            // HTML text with clickable links in italics.
            if (viewModel.style == AlertViewModel.AlertStyle.PrintStyle) {
                it.isClickable = true
                it.movementMethod = LinkMovementMethod.getInstance()
                it.text = TextFormatter.parseHtml(viewModel.title)
                ViewHelper.styleLinks(it)
                // Keeps the current font family and applies italic to it.
                it.typeface
                    .also { originalTypeface ->
                        it.setTypeface(originalTypeface, Typeface.ITALIC)
                    }
                // Runs after movementMethod is set, because LinkMovementMethod makes the view
                // focusable; this turns focus back off on API 26 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    it.focusable = TextView.NOT_FOCUSABLE
                }
            } else {
                it.isClickable = true
                it.movementMethod = LinkMovementMethod.getInstance()
                it.text = TextFormatter.parseHtml(viewModel.title)
                ViewHelper.styleLinks(it)
                it.typeface
                    .also { originalTypeface ->
                        it.setTypeface(originalTypeface, Typeface.ITALIC)
                    }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    it.focusable = TextView.NOT_FOCUSABLE
                }
            }
        }
    }

    private val roundedOutlineProvider: ViewOutlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            // The 8 dp radius is converted to pixels and truncated: at a density of 1.3 it becomes
            // 10.4 and is cut to 10 pixels.
            val cornerRadius = 8f
            outline.setRoundRect(
                0,
                0,
                view.width,
                view.height,
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    cornerRadius,
                    resources.displayMetrics
                ).toInt().toFloat()
            )
        }
    }
}
