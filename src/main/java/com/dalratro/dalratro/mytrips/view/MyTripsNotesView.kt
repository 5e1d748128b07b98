/*
 * Bottom sheet for trip notes that can greet the user by first name. Both the outer view and the
 * inner panel start GONE after inflation. show(firstName) fades the view in and slides the panel
 * up; hide() reverses this, and each part is set GONE when its own animation ends. The expanded
 * flag turns repeated calls into no-ops, and a tap on the view or on close_button calls hide().
 */
package com.dalratro.dalratro.mytrips.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.epoxy.models.ViewIds

class MyTripsNotesView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    private var expanded: Boolean = false

    fun hide() {
        if (!expanded) return
        expanded = false

        // fade
        findViewById<MyTripsNotesView>(ViewIds.mytrips_notes_view)
            .animate()
            .alpha(0f)
            .setDuration(500)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    findViewById<MyTripsNotesView>(ViewIds.mytrips_notes_view).visibility = View.GONE
                }
            })
        // slide
        val slideDown = AnimationUtils.loadAnimation(context, com.dalratro.dalratro.R.anim.bottom_down)
        slideDown.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                findViewById<ConstraintLayout>(ViewIds.mytrips_notes_panel).visibility = View.GONE
            }

            override fun onAnimationStart(animation: Animation) {
            }
        })
        findViewById<ConstraintLayout>(ViewIds.mytrips_notes_panel).startAnimation(slideDown)
    }

    /**
     * When already expanded this returns before touching the greeting. An empty firstName leaves
     * the greeting as it was, which is either the layout's text or a name from an earlier call.
     * Otherwise the name fills the greeting string's placeholder.
     */
    fun show(firstName:String) {
        if (expanded) return

        if (!TextUtils.isEmpty(firstName)) {
            val hi: String = context.getString(com.dalratro.dalratro.R.string.mytrips_note_header_hi_firstname)
            findViewById<TextView>(ViewIds.mytrips_notes_greeting).text = String.format(hi, firstName)
        }

        // slide
        val slideUp = AnimationUtils.loadAnimation(context, com.dalratro.dalratro.R.anim.bottom_up)
        findViewById<ConstraintLayout>(ViewIds.mytrips_notes_panel)
                .startAnimation(slideUp)
        findViewById<ConstraintLayout>(ViewIds.mytrips_notes_panel).visibility = View.VISIBLE

        // fade
        findViewById<MyTripsNotesView>(ViewIds.mytrips_notes_view).alpha = 0f
        findViewById<MyTripsNotesView>(ViewIds.mytrips_notes_view).visibility = View.VISIBLE
        // setListener(null) drops the listener left by hide(), which would otherwise set the view
        // GONE as soon as this fade-in ends.
        findViewById<MyTripsNotesView>(ViewIds.mytrips_notes_view)
                .animate()
                .alpha(1f)
                .setDuration(500)
                .setListener(null)
        expanded = true
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // reset visibility
        findViewById<MyTripsNotesView>(ViewIds.mytrips_notes_view).visibility = View.GONE
        findViewById<ConstraintLayout>(ViewIds.mytrips_notes_panel).visibility = View.GONE

        // One listener serves both the backdrop and close_button, so either tap closes the sheet
        // through the same expanded check.
        val listener: View.OnClickListener = View.OnClickListener { hide() }
        findViewById<MyTripsNotesView>(ViewIds.mytrips_notes_view).setOnClickListener(listener)
        findViewById<View>(ViewIds.close_button).setOnClickListener(listener)
    }
}
