/*
 * Circular widget that shows current and pending referral points against the next multiple of
 * 1000, with a button that calls onInfoPressed.
 */
package app.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import app.databinding.CircleProgressBarWidgetBinding
import com.dalratro.dalratro.R

class ReferralPointsView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr:Int = 0):
        ConstraintLayout(context, attributeSet, defStyleAttr) {

    var onInfoPressed: (() -> Unit)? = null

    private val binding: CircleProgressBarWidgetBinding =
            CircleProgressBarWidgetBinding.inflate(LayoutInflater.from(context), this, true)

    fun clearClickListener() {
        binding.button.setOnClickListener(null)
    }

    fun setState(state: Pair<Int, Int>) {
        val pointsCurrent = state.first
        val pointsPending = state.second
        // Next multiple of 1000 above the current points
        val pointsTotal = 1000 - pointsCurrent % 1000 + pointsCurrent

        binding.circleProgress.setStrokeWidthDp(8f)
        binding.circleProgress.setPointsProgress(pointsCurrent / pointsTotal.toFloat())
        // The current-plus-pending fraction may exceed 1, so it is capped there.
        binding.circleProgress.setPendingProgress(((pointsCurrent + pointsPending) / pointsTotal.toFloat()).coerceAtMost(1f))

        binding.totalPoints.text = pointsCurrent.toString()
        binding.pendingPoints.text = context.getString(R.string.referrals_total_points, pointsTotal)
        binding.points.text = context.getString(R.string.referrals_pending_points, pointsPending)

        // Each call replaces the button listener, and clearClickListener removes it; onInfoPressed
        // is read only when the button is clicked.
        binding.button.setOnClickListener { view -> onInfoPressed?.invoke()}
    }

}
