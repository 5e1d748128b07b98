/*
 * Bottom sheet that asks the user to contact the carrier and links to the carrier contacts page.
 * After inflation the outer view and its inner panel both start GONE. show() fades the view in and
 * slides the panel up; hide() fades and slides them out, and each part is set GONE when its own
 * animation ends. The expanded flag turns repeated show or hide calls into no-ops, and setup(trip)
 * puts the carrier name in the message and replaces the footer link written at inflation.
 */
package com.dalratro.dalratro.mytrips.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import com.dalratro.dalratro.model.tix.trips.TripsModel

import app.epoxy.models.ViewIds
import app.util2.TextFormatter
import app.util2.ViewHelper

class ContactCarrierView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    /**
     * Set true at the end of show() and false at the start of hide(), before the animations
     * finish, so a call made mid-animation is judged by the target state.
     */
    private var expanded: Boolean = false

    fun hide() {
        if (!expanded) return
        expanded = false

        // fade
        findViewById<ContactCarrierView>(ViewIds.contact_carrier_view)
            .animate()
            .alpha(0f)
            .setDuration(500)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    findViewById<ContactCarrierView>(ViewIds.contact_carrier_view).visibility = View.GONE
                }
            })
        // slide
        val slideDown = AnimationUtils.loadAnimation(context, com.dalratro.dalratro.R.anim.bottom_down)
        slideDown.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationRepeat(animation: Animation) {
            }

            // The panel is removed from the layout only after the slide-down finishes; setting it
            // GONE sooner would cut the slide short.
            override fun onAnimationEnd(animation: Animation) {
                findViewById<ConstraintLayout>(ViewIds.contact_carrier_panel).visibility = View.GONE
            }

            override fun onAnimationStart(animation: Animation) {
            }
        })
        findViewById<ConstraintLayout>(ViewIds.contact_carrier_panel).startAnimation(slideDown)

    }

    fun show() {
        if (expanded) return

        // slide
        val slideUp = AnimationUtils.loadAnimation(context, com.dalratro.dalratro.R.anim.bottom_up)
        findViewById<ConstraintLayout>(ViewIds.contact_carrier_panel)
                .startAnimation(slideUp)
        findViewById<ConstraintLayout>(ViewIds.contact_carrier_panel).visibility = View.VISIBLE

        // fade
        findViewById<ContactCarrierView>(ViewIds.contact_carrier_view).alpha = 0f
        // Alpha is zeroed before the view becomes visible, so it never shows at full opacity
        // before the fade starts.
        findViewById<ContactCarrierView>(ViewIds.contact_carrier_view).visibility = View.VISIBLE
        // Clearing the listener matters: the view's animator keeps the one set by hide(), and its
        // end callback would set the view GONE right after this fade-in.
        findViewById<ContactCarrierView>(ViewIds.contact_carrier_view)
                .animate()
                .alpha(1f)
                .setDuration(500)
                .setListener(null)
        expanded = true
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // reset visibility
        findViewById<ContactCarrierView>(ViewIds.contact_carrier_view).visibility = View.GONE
        findViewById<ConstraintLayout>(ViewIds.contact_carrier_panel).visibility = View.GONE

        // One listener serves both the backdrop view and close_button, so a tap on either goes
        // through hide() and its expanded check.
        val listener: View.OnClickListener = View.OnClickListener { hide() }
        findViewById<ContactCarrierView>(ViewIds.contact_carrier_view).setOnClickListener(listener)
        findViewById<View>(ViewIds.close_button).setOnClickListener(listener)

        // footer html
        val note = String.format("%1\$s <a href='%2\$s'>%3\$s</a> %4\$s",
                context.getString(com.dalratro.dalratro.R.string.mytrips_note_footer_contact_carrier_1),
                context.getString(com.dalratro.dalratro.R.string.mytrips_carrier_contacts_url),
                context.getString(com.dalratro.dalratro.R.string.mytrips_note_footer_contact_carrier_2),
                context.getString(com.dalratro.dalratro.R.string.mytrips_note_footer_contact_carrier_3))
        // The format puts the URL in the anchor and the second string as link text between the
        // first and third parts. With parts A, B, C and URL u the HTML is A <a href='u'>B</a> C.
        // LinkMovementMethod makes the anchor respond to taps.
        with(findViewById<AppCompatTextView>(ViewIds.contact_field3)) {
            isClickable = true
            movementMethod = LinkMovementMethod.getInstance()
            text = TextFormatter.parseHtml(TextFormatter.divToLineBreaks(note))
        }
        ViewHelper.applyLinkStyling(findViewById<AppCompatTextView>(ViewIds.contact_field3))
    }

    /**
     * Overwrites the footer set in onFinishInflate, so it must run after inflation. The carrier
     * name fills the placeholder in the first message, and the anchor built here is the first
     * argument of the second.
     */
    fun setup(trip: TripsModel) {
        val note1: String = context.getString(com.dalratro.dalratro.R.string.mytrips_details_no_ticket_1)
        findViewById<AppCompatTextView>(ViewIds.contact_carrier_message).text = String.format(note1, trip.carrierName)

        val link:String = String.format("<a href='%1\$s'>%2\$s</a>",
                context.getString(com.dalratro.dalratro.R.string.mytrips_carrier_contacts_url),
                context.getString(com.dalratro.dalratro.R.string.mytrips_details_no_ticket_3))
        val note2:String = String.format(context.getString(com.dalratro.dalratro.R.string.mytrips_details_no_ticket_2), link)
        with(findViewById<AppCompatTextView>(ViewIds.contact_field3)) {
            isClickable = true
            movementMethod = LinkMovementMethod.getInstance()
            text = TextFormatter.parseHtml(TextFormatter.divToLineBreaks(note2))
        }

        ViewHelper.applyLinkStyling(findViewById<AppCompatTextView>(ViewIds.contact_field3))
    }
}
