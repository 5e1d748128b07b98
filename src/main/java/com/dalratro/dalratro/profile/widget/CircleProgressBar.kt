/*
 * Draws a ring-shaped progress indicator: a full background circle with two arcs over it. The
 * pending arc is drawn first and the points arc on top, both starting at the top and sweeping
 * clockwise. Progress values are fractions of a full turn, either set directly or animated up from
 * zero by a ValueAnimator whose update callback stores the value and invalidates. setStrokeWidthDp
 * supplies the stroke width and paints, and onSizeChanged computes the centre, radius and arc
 * bounds from the view width and that stroke width.
 */
package com.dalratro.dalratro.profile.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import com.dalratro.dalratro.R

class CircleProgressBar @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private lateinit var backgroundPaint: Paint
    private lateinit var pointsProgressPaint: Paint
    private lateinit var pendingPointsProgressPaint: Paint

    private var strokeWidth: Float = 0f

    private var pointsProgress: Float = 0f
    private var pendingProgress: Float = 0f
    private var centerX: Float = 0f
    private var centerY: Float = 0f
    private var radius: Float = 0f
    /**
     * Bounds shared by both drawArc calls. They stay empty until onSizeChanged fills them on the
     * first layout.
     */
    private val rect = RectF()

    init {
        setStrokeWidthDp()
    }

    /**
     * Converts dp to pixels for the current display, then rebuilds all three paints with that
     * width. The radius and arc bounds take up the new width only at the next onSizeChanged.
     */
    fun setStrokeWidthDp(strokeWidthDp: Float = 8f) {
        strokeWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                strokeWidthDp,
                resources.displayMetrics
        )

        backgroundPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.points_background)
            style = Paint.Style.STROKE
            strokeWidth = this@CircleProgressBar.strokeWidth
            isAntiAlias = true
        }
        pendingPointsProgressPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.points_pending)
            style = Paint.Style.STROKE
            strokeWidth = this@CircleProgressBar.strokeWidth
            isAntiAlias = true
        }
        pointsProgressPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.points)
            style = Paint.Style.STROKE
            strokeWidth = this@CircleProgressBar.strokeWidth
            isAntiAlias = true
        }

    }

    /**
     * Each animated call restarts from 0, with a duration of progress times 1000 ms, so 0.5 sweeps
     * for 500 ms after a 10 ms delay. The non-animated path jumps straight to the value.
     */
    fun setPendingProgress(progress: Float, animate: Boolean = true) {
        if (animate) {
            ValueAnimator.ofFloat(0F, progress).apply {
                startDelay = 10
                duration = (progress * 1000).toLong()
                interpolator = LinearInterpolator()
                addUpdateListener(this@CircleProgressBar::onPendingProgressUpdate)
                start()
            }
        } else {
            pendingProgress = progress
            invalidate()
        }
    }

    fun setPointsProgress(progress: Float, animate: Boolean = true) {
        if (animate) {
            ValueAnimator.ofFloat(0F, progress).apply {
                duration = (progress * 1000).toLong()
                interpolator = LinearInterpolator()
                addUpdateListener(this@CircleProgressBar::onPointsProgressUpdate)
                start()
            }
        } else {
            pointsProgress = progress
            invalidate()
        }
    }

    private fun onPointsProgressUpdate(valueAnimator: ValueAnimator) {
        pointsProgress = valueAnimator.animatedValue as Float
        invalidate()
    }

    private fun onPendingProgressUpdate(valueAnimator: ValueAnimator) {
        pendingProgress = valueAnimator.animatedValue as Float
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.drawCircle(centerX, centerY, radius, backgroundPaint)
        // The sweep is 360 times the fraction, starting at 270 degrees (straight up). So 0.25
        // gives a 90-degree arc that ends at three o'clock.
        canvas?.drawArc(rect, 270f, 360 * pendingProgress, false, pendingPointsProgressPaint)
        canvas?.drawArc(rect, 270f, 360 * pointsProgress, false, pointsProgressPaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        centerX = w / 2f
        centerY = h / 2f
        // The radius uses only the width. With w = 200 and a 16 px stroke, the centre is 100, the
        // radius 84 and rect spans 16 to 184, so the half-stroke outside the path ends 8 px inside
        // the edge.
        radius = centerX - strokeWidth
        rect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius)
        super.onSizeChanged(w, h, oldw, oldh)
    }
}
