/*
 * Compound view that inflates a points item layout into itself and draws redeemed and awarded
 * points as two progress levels under a title.
 */
package app.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.databinding.ReferralPointsItemBinding
import com.dalratro.dalratro.R

class PointsProgressView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr:Int = 0): ConstraintLayout(context, attributeSet, defStyleAttr) {

    private val binding: ReferralPointsItemBinding
    var listener: View.OnClickListener? = null

    init {
        binding = ReferralPointsItemBinding.inflate(LayoutInflater.from(context), this, true)
        // The listener is read at click time, so it can be set or replaced after construction.
        binding.container.setOnClickListener{view -> listener?.onClick(view)}
    }

    fun setState(state: Pair<Int, Int>) {
        val pointsRedeemed = state.first
        val pointsAwarded = pointsRedeemed + state.second
        // Next multiple of 1000 above the redeemed points
        val pointsTotal = 1000 - pointsRedeemed % 1000 + pointsRedeemed

        binding.progressBar.setStrokeWidthDp(4f)
        binding.progressBar.setPointsProgress(pointsRedeemed / pointsTotal.toFloat(), false)
        // Awarded points can pass the total, so the pending fraction is capped at 1.
        binding.progressBar.setPendingProgress((pointsAwarded / pointsTotal.toFloat()).coerceAtMost(1f), false)
        binding.setTitle(context.getString(R.string.referrals_num_points, pointsRedeemed))
    }
}
