/*
 * Shows one trip stored on the device. onCreate reads the Trip from the "dbOrder" extra and sets
 * up the toolbar, and showTrip writes the trip into the layout once. Every field comes straight
 * from the Trip object except two: the carrier name, which is looked up in CarrierCache by the
 * trip's carrier id, and the price, which is formatted from a plain number.
 */
package com.dalratro.dalratro.mytrips.ui

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import app.base.BaseDrawerActivity
import app.cache.CarrierCache
import app.cache.CurrencyManager
import app.util2.ContextUtils
import app.util2.DateUtils
import com.dalratro.dalratro.R
import java.math.BigDecimal
import trips.Trip

/**
 * Details of a trip saved in the local database (intent extra "dbOrder", a trips.Trip): route,
 * carrier, times and stations, confirmation number, seats and price, with a calendar entry.
 */
class MyTripDetailsOldActivity : BaseDrawerActivity() {

    private lateinit var trip: Trip

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast requires the extra to be present and to be a Trip; otherwise onCreate throws
        // here.
        trip = intent.getSerializableExtra("dbOrder") as Trip

        setContentView(R.layout.activity_mytrip_details_old)

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.mytrips_details_title)

        showTrip()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showTrip() {
        findViewById<TextView>(R.id.tv_route).text =
            getString(R.string.mytrips_details_route, trip.departCity, trip.arriveCity)
        findViewById<TextView>(R.id.tv_carrier).text = CarrierCache.getCarrierName(trip.carrier)
        // Each end is formatted with its own stored offset in hours.
        findViewById<TextView>(R.id.tv_depart_time).text = formatLocal(trip.departTime, trip.departOffset)
        findViewById<TextView>(R.id.tv_depart_station).text = trip.departName
        findViewById<TextView>(R.id.tv_arrive_time).text = formatLocal(trip.arriveTime, trip.arriveOffset)
        findViewById<TextView>(R.id.tv_arrive_station).text = trip.arriveName
        findViewById<TextView>(R.id.tv_confirmation_number).text =
            getString(R.string.mytrips_details_confirmation_number, trip.confirmationNumber)
        // The count both picks the plural form and fills the format: 1 gives the singular form, 3
        // gives the plural form with 3.
        findViewById<TextView>(R.id.tv_seats).text =
            resources.getQuantityString(R.plurals.mytrips_details_seats, trip.seats, trip.seats)
        // Saved trips keep their price in USD.
        findViewById<TextView>(R.id.tv_total_price).text =
            CurrencyManager.formatPriceIn(this, BigDecimal.valueOf(trip.price), "USD")

        findViewById<TextView>(R.id.tv_add_to_calendar).setOnClickListener {
            // This screen only starts the calendar task and does not wait for it or report its
            // result.
            ContextUtils.addTripAsync(this, trip)
        }
    }

    /** A UTC time in seconds shown as the wall-clock time at that offset (hours). */
    private fun formatLocal(utcSeconds: Long, offsetHours: Double): String =
        DateUtils.formatWithOffset(getString(R.string.mytrips_details_datetime_format), ContextUtils.getLocale(this), utcSeconds, offsetHours)
}
