/*
 * Shows one order from the trips list and offers its actions. onCreate reads the OrderModel from
 * the "order" extra, finds the cancellation and contact-carrier panels, and fills every section
 * from that order in showOrder. Opening the ticket and checking the cancellation both call the
 * client API on a background thread through Anko doAsync, and they touch views only inside
 * uiThread. After a cancellation, restartWithOrder replaces this screen with a fresh one built
 * from the returned order instead of updating the views in place.
 */
package com.dalratro.dalratro.mytrips.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.base.BaseDrawerActivity
import app.cache.CurrencyManager
import app.cache.TripsCache
import app.util2.BuildInfo
import app.util2.ContextUtils
import app.util2.DateUtils
import app.util2.sumBigDecimals
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.tix.trips.CancellationModel
import com.dalratro.dalratro.model.tix.trips.OrderModel
import com.dalratro.dalratro.model.tix.trips.TripsModel
import com.dalratro.dalratro.mytrips.view.ContactCarrierView
import com.dalratro.dalratro.mytrips.view.TripCancellationView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import prefs.PreferencesProvider

/**
 * Details of one booked order (intent extra "order", an OrderModel from the trips list): its legs
 * with times and stations, the travellers' confirmation numbers and the price, with the ticket,
 * the calendar entry, directions per leg and the cancellation (TripCancellationView).
 */
class MyTripDetailsNewActivity : BaseDrawerActivity() {

    /**
     * Set first thing in onCreate; every other method reads it.
     */
    private lateinit var order: OrderModel
    private lateinit var tripCancellationView: TripCancellationView
    private lateinit var contactCarrierView: ContactCarrierView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast requires the extra to be present and to be an OrderModel; otherwise onCreate
        // throws here.
        order = intent.getSerializableExtra("order") as OrderModel

        setContentView(R.layout.activity_mytrip_details_new)

        // cv_backdrop is the TripCancellationView. Both panels are looked up once and reused by
        // the click handlers.
        tripCancellationView = findViewById(R.id.cv_backdrop)
        contactCarrierView = findViewById(R.id.contact_carrier_view)

        setupToolbar()
        showOrder()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Opens the details again with the order as the server returned it after the cancellation,
     * and asks the trips list to reload when it is shown again (its cached copy is out of date).
     */
    fun restartWithOrder(order: OrderModel) {
        // commit writes the "refresh_mytrips" flag synchronously, so it is stored before this
        // screen starts its successor and finishes.
        TripsCache.clearCache(this)
        PreferencesProvider.getPreferences(this, "Dalratro_feedback").edit()
            .putBoolean("refresh_mytrips", true)
            .commit()

        val intent = Intent(this, MyTripDetailsNewActivity::class.java)
        intent.putExtra("order", order)
        // The new screen starts before this one finishes, so it takes this screen's place and Back
        // still leads to whatever was below.
        startActivity(intent)
        finish()
    }

    private fun setupToolbar() {
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.mytrips_details_title)
    }

    private fun showOrder() {
        val statusView = findViewById<TextView>(R.id.tv_order_status)
        if (order.isCancelled) {
            statusView.text = getString(R.string.mytrips_cancellation_cancelled)
            statusView.visibility = View.VISIBLE
        } else {
            statusView.visibility = View.GONE
        }

        // confirmation_id is shown when it is not null; otherwise orderId is shown.
        findViewById<TextView>(R.id.tv_order_number).text =
            getString(R.string.mytrips_details_order_number, order.confirmation_id ?: order.orderId)

        val legs = findViewById<LinearLayout>(R.id.ll_legs)
        // removeAllViews keeps a repeated showOrder from adding rows twice. Rows follow ticket
        // order, and a ticket with two trips adds two legs.
        legs.removeAllViews()
        for (ticket in order.tickets) {
            for (trip in ticket.trips) {
                legs.addView(buildLegView(legs, trip))
            }
        }

        val travelers = findViewById<LinearLayout>(R.id.ll_travelers)
        travelers.removeAllViews()
        // Travellers are listed per ticket, so a traveller on two tickets gets two rows, each with
        // that ticket's confirmation number.
        for (ticket in order.tickets) {
            for (traveler in ticket.travelers) {
                val row = LayoutInflater.from(this).inflate(R.layout.item_mytrip_details_traveler, travelers, false) as TextView
                row.text = getString(R.string.mytrips_details_traveler, traveler.firstName, traveler.lastName, traveler.confirmationNumber)
                travelers.addView(row)
            }
        }

        findViewById<TextView>(R.id.tv_total_price).text = formatTotal()

        findViewById<TextView>(R.id.tv_view_ticket).setOnClickListener { openTicket() }
        findViewById<TextView>(R.id.tv_add_to_calendar).setOnClickListener {
            // Does nothing when the order has no first trip.
            order.firstTrip?.let { ContextUtils.addTripToCalendar(this, it) }
        }

        // Only an order the carrier still refunds can be cancelled here.
        val cancelView = findViewById<TextView>(R.id.tv_cancel_trip)
        // A null cancellation also hides the button.
        cancelView.visibility =
            if (order.cancellation?.status == CancellationModel.REFUNDABLE) View.VISIBLE else View.GONE
        cancelView.setOnClickListener { checkCancellation() }
    }

    private fun buildLegView(parent: LinearLayout, trip: TripsModel): View {
        val view = LayoutInflater.from(this).inflate(R.layout.item_mytrip_details_leg, parent, false)

        view.findViewById<TextView>(R.id.tv_leg_carrier).text = trip.carrierName
        // Each end uses its own offset, so a leg that crosses time zones shows local times at both
        // ends.
        view.findViewById<TextView>(R.id.tv_leg_depart_time).text =
            formatLocal(trip.departDateTimeUTC, trip.departTimezoneOffsetDouble)
        view.findViewById<TextView>(R.id.tv_leg_depart_station).text = stationText(trip.departStation.name, trip.departStation.address?.city)
        view.findViewById<TextView>(R.id.tv_leg_arrive_time).text =
            formatLocal(trip.arriveDateTimeUTC, trip.arriveTimezoneOffsetDouble)
        view.findViewById<TextView>(R.id.tv_leg_arrive_station).text = stationText(trip.arriveStation.name, trip.arriveStation.address?.city)
        // The duration in minutes is split into hours and minutes: 135 minutes passes 2 and 15 to
        // the format.
        view.findViewById<TextView>(R.id.tv_leg_duration).text =
            getString(R.string.mytrips_details_duration, trip.durationInMinutes / 60, trip.durationInMinutes % 60)

        // Directions run between this leg's own stations, using their coordinates and names.
        view.findViewById<TextView>(R.id.tv_leg_directions).setOnClickListener {
            ContextUtils.openMapsDirections(this,
                trip.departStation.loc.lat, trip.departStation.loc.lng, trip.departStation.name,
                trip.arriveStation.loc.lat, trip.arriveStation.loc.lng, trip.arriveStation.name)
        }
        return view
    }

    /**
     * ("Central", null) gives "Central", and ("Central", "Springfield") gives "Central,
     * Springfield".
     */
    private fun stationText(name: String, city: String?): String =
        if (city.isNullOrEmpty()) name else "$name, $city"

    /** A UTC time in seconds shown as the wall-clock time at that offset (hours). */
    private fun formatLocal(utcSeconds: Long, offsetHours: Double): String =
        DateUtils.formatWithOffset(getString(R.string.mytrips_details_datetime_format), ContextUtils.getLocale(this), utcSeconds, offsetHours)

    /** The sum of the legs' charges, in the currency of the first leg. */
    private fun formatTotal(): String {
        // Without a first trip the price text is empty. Charges of 12.50 and 20.00 across the
        // tickets' trips give 32.50, formatted in the first trip's currency.
        val first = order.firstTrip ?: return ""
        val total = order.tickets.flatMap { it.trips }.sumBigDecimals { it.totalCharge.amount }
        return CurrencyManager.formatPriceIn(this, total, first.totalCharge.currency)
    }

    /**
     * Asks the server for the current cancellation terms, then shows the confirmation with them
     * (or with the terms the list had, when the check gives nothing).
     */
    private fun checkCancellation() {
        // The background block builds the query from two parameters, order_id and the app's
        // language tag. A missing application or API manager leaves check null.
        doAsync {
            val params = LinkedHashMap<String, String>()
            params["order_id"] = order.orderId
            params["locale"] = ContextUtils.getLanguageTag(this@MyTripDetailsNewActivity)
            val check = BuildInfo.getDalratroApplication(this@MyTripDetailsNewActivity)
                ?.clientAPIManager?.getTripsCancelCheck(params)
            val checkedOrder: OrderModel? = check?.result

            uiThread {
                // The panel is bound on the main thread to whichever order it receives, then shown
                // over the details.
                tripCancellationView.bindOrder(this@MyTripDetailsNewActivity, checkedOrder ?: order)
                tripCancellationView.show()
            }
        }
    }

    /**
     * Opens the ticket document when the server has one for this order; otherwise explains how
     * to reach the carrier.
     */
    private fun openTicket() {
        doAsync {
            val ticket = BuildInfo.getDalratroApplication(this@MyTripDetailsNewActivity)
                ?.clientAPIManager?.getTicket("trips/ticket/" + order.orderId)
            val result = ticket?.result

            uiThread {
                val url = order.firstTicket?.url
                // All three conditions must hold: an answer came back, its status is not
                // CANCELLED, and the first ticket has a URL. Anything else, including a missing
                // first ticket, shows the contact-carrier panel instead.
                if (result != null && result.status != CancellationModel.CANCELLED && !url.isNullOrEmpty()) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } else {
                    order.firstTrip?.let { contactCarrierView.setup(it) }
                    contactCarrierView.show()
                }
            }
        }
    }
}
