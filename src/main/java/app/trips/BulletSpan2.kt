/*
 * Draws a filled circle in the leading margin of the line where the span begins and reserves the
 * same margin width on every line. It uses a cached Path on hardware-accelerated canvases and
 * drawCircle otherwise.
 */
package app.trips

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.text.Layout
import android.text.Spanned
import android.text.style.LeadingMarginSpan

/**
 * A span which implements a bullet-point-style leading margin.
 */
class BulletSpan2(
    private val mRadius: Int = 4, private val mGapWidth: Int = 2, colorChar: Int = 0): LeadingMarginSpan {

    /**
     * Built on the first hardware-accelerated draw and reused afterwards. It is centred at the
     * origin, so the canvas is translated before drawing.
     */
    private var sBulletPath: Path? = null

    override fun getLeadingMargin(first: Boolean): Int {
        // With the default radius 4 and gap 2, the margin is 2 * 4 + 2 = 10 px.
        return 2 * mRadius + mGapWidth
    }

    override fun drawLeadingMargin(c: Canvas, p: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int, text: CharSequence, start: Int, end: Int, first: Boolean, l: Layout?) {
        // The text must be a Spanned, or this cast throws.
        if ((text as Spanned).getSpanStart(this) == start) {
            val style = p.style
            p.style = Paint.Style.FILL
            var yPosition = ((top + bottom) / 2f)

            if (l != null) {
                val line = l.getLineForOffset(start)
                // With radius 4 and baseline 40, the centre is placed at 40 - 8 + 6 = 38.
                yPosition = l.getLineBaseline(line) - mRadius * 2f + 6
            }

            // Because dir is 1 or -1, the centre sits one radius inside the margin edge in either
            // text direction.
            val xPosition = (x + dir * mRadius).toFloat()

            if (c.isHardwareAccelerated()) {
                if (sBulletPath == null) {
                    sBulletPath = Path()
                    sBulletPath!!.addCircle(0.0f, 0.0f, mRadius.toFloat(), Path.Direction.CW)
                }

                c.save()
                c.translate(xPosition, yPosition)
                c.drawPath(sBulletPath!!, p)
                c.restore()
            } else {
                c.drawCircle(xPosition, yPosition, mRadius.toFloat(), p)
            }

            p.style = style
        }
    }

    companion object BulletSpanHolder
}
