/*
 * Shows a bottom pane that slides up, with an overlay fading in behind it, and closes both when
 * the overlay or the close button is tapped. The visible flag stops show from running twice. hide
 * always runs and sets both views to GONE when their animations finish. The view starts GONE, and
 * onFinishInflate calls hide so the pane and overlay begin closed before the click handlers are
 * attached. Child views are found through findViewCached, which stores found views in viewCache.
 */
package com.dalratro.dalratro.quaridex.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.epoxy.models.ViewIds
import com.dalratro.dalratro.R

class NearbyPlacesView(context: Context, attrs: AttributeSet): ConstraintLayout(context, attrs) {

    private var visible: Boolean = false

    init {
        visibility = View.GONE
    }

    private val clickListener = OnClickListener { v ->
        onCloseClick(this, v)
    }

    private fun onCloseClick(nearbyPlacesView: NearbyPlacesView, v: View) {
        nearbyPlacesView.hide()
    }

    fun hide() {
        // The flag is cleared at once, before the 500 ms fade and the slide-down end, so show can
        // run again while the view is still closing.
        visible = false

        // The end listener sets the overlay to GONE only once its alpha reaches 0.
        this.findViewCached<NearbyPlacesView>(ViewIds.nearbyPlacesOverlay)!!.animate().alpha(0.0f).setDuration(500).setListener(object: AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                this@NearbyPlacesView.findViewCached<NearbyPlacesView>(ViewIds.nearbyPlacesOverlay)!!.visibility = View.GONE
            }
        })


        val anim = AnimationUtils.loadAnimation(context, R.anim.bottom_down)
        anim.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                // The pane stays drawn while bottom_down plays and is set to GONE only when the
                // slide ends.
                this@NearbyPlacesView.findViewCached<ConstraintLayout>(ViewIds.nearbyPlacesPane)!!.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {
                // ignore
            }

            override fun onAnimationStart(animation: Animation) {
                // ignore
            }
        })
        this.findViewCached<ConstraintLayout>(ViewIds.nearbyPlacesPane)!!.startAnimation(anim)
    }

    fun show() {
        val alreadyVisible = visible
        if (alreadyVisible) {
            return
        }


        // init leaves the outer view GONE, so it must be made visible before its children can
        // appear.
        this.visibility= View.VISIBLE

        // Animate the pane open
        val anim = AnimationUtils.loadAnimation(context, R.anim.bottom_up)
        this.findViewCached<ConstraintLayout>(ViewIds.nearbyPlacesPane)!!.startAnimation(anim)
        this.findViewCached<ConstraintLayout>(ViewIds.nearbyPlacesPane)!!.visibility = View.VISIBLE

        // Animate the overlay open
        @Suppress("RedundantBlock")
        run {
            this.findViewCached<NearbyPlacesView>(ViewIds.nearbyPlacesOverlay)!!.alpha = 0f
            this.findViewCached<NearbyPlacesView>(ViewIds.nearbyPlacesOverlay)!!.visibility = View.VISIBLE

            // setListener(null) removes the GONE listener that hide put on this animator. Without
            // it, the end of the fade-in would hide the overlay again.
            this.findViewCached<NearbyPlacesView>(ViewIds.nearbyPlacesOverlay)!!.animate()
                .alpha(1f)
                .setDuration(500)
                .setListener(null)
        }



        visible = true
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Running hide here plays the close animations once at startup and leaves the pane and
        // overlay GONE.
        hide()

        // Setup control handlers
        this.findViewCached<NearbyPlacesView>(ViewIds.nearbyPlacesOverlay)!!.setOnClickListener(clickListener)
        this.findViewCached<ImageView>(ViewIds.nearbyPlacesCloseButton)!!.setOnClickListener(clickListener)
    }

    /**
     * View caching
     */
    @Suppress("UNCHECKED_CAST")
    fun <T: View?> findViewCached(id: Int): T? {
        // Only views that were found are cached, so an id that is not present is searched for
        // again on each call.
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view as T?
    }

    @JvmField
    var viewCache: MutableMap<Int, View> = LinkedHashMap()
}
