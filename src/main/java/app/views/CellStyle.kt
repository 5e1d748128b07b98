/*
 * Top-level helpers that style list cells and icons by setting a drawable resource chosen from a
 * position or a flag. Each function acts on the given view directly and keeps no state of its own.
 */
package app.views

import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dalratro.dalratro.R
import androidx.appcompat.content.res.AppCompatResources as DrawableResources

/**
 * Positions 0 to 3 pick the single, top, center or bottom cell background; any other value leaves
 * the current background unchanged.
 */
fun setCellBackground(view: ConstraintLayout, position: Int) {
    when (position) {
        0 -> view.setBackgroundResource(R.drawable.bg_cell_item_single)
        1 -> view.setBackgroundResource(R.drawable.bg_cell_item_top)
        2 -> view.setBackgroundResource(R.drawable.bg_cell_item_center)
        3 -> view.setBackgroundResource(R.drawable.bg_cell_item_bottom)
    }
}

fun setTagIcon(view: ImageView, isBlue: Boolean) {
    if (isBlue) {
        view.setImageDrawable(DrawableResources.getDrawable(view.context, R.drawable.ic_tag_blue))
    } else {
        view.setImageDrawable(DrawableResources.getDrawable(view.context, R.drawable.ic_tag_space_gray))
    }
}

fun setCircleIcon(view: ImageView, isBlue: Boolean) {
    view.setImageDrawable(when (isBlue) {
        true -> DrawableResources.getDrawable(view.context, R.drawable.filled_circle_blue)

        false -> DrawableResources.getDrawable(view.context, R.drawable.filled_circle_space_gray)
    })
}
