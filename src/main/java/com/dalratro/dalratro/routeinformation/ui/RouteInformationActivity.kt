/*
 * Shows a trip's stops as rows in a RecyclerView. onCreate reads a required trip id and an
 * optional itinerary from the intent, sets the layout and builds the toolbar. It then uses the
 * passed itinerary or, when none is given, requests one from the client API on a background
 * thread. Either way, buildTripDetails turns the itinerary parts into TripDetailsModel rows with
 * places, local times and layover hours. setupRecyclerView binds those rows, and then the loading
 * container is hidden.
 */
package com.dalratro.dalratro.routeinformation.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsManager
import app.base.BaseDrawerActivity
import app.util2.BuildInfo
import app.util2.ContextUtils
import app.util2.DateUtils
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.psearch.ItineraryInfoModel
import com.dalratro.dalratro.model.psearch.ItineraryModel
import com.dalratro.dalratro.model.psearch.TripDetailsModel
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import org.json.JSONObject
import routeinformation.adapter.RouteInformationAdapter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class RouteInformationActivity : BaseDrawerActivity() {
    private val tag = RouteInformationActivity::class.java.simpleName

    private var tripId: String? = null
    private var itineraryInfo: ItineraryInfoModel? = null
    private lateinit var routeInformationAdapter: RouteInformationAdapter

    /**
     * Formats the time using the localized format resource, in the stop's own time zone. toLong
     * drops any fraction, so 1.9 becomes 1000 ms.
     */
    private fun formatTime(timestamp: Double, timezone: String): String {
        val sdf = SimpleDateFormat(getString(R.string.quaridex_time_format), ContextUtils.getLocale(this))
        sdf.timeZone = TimeZone.getTimeZone(timezone)
        // Whole seconds are converted to milliseconds
        return sdf.format(Date(timestamp.toLong() * 1000))
    }

    /**
     * A null or empty state gives the city alone, such as "Aville"; otherwise the result is
     * "Aville, XY".
     */
    private fun formatLocation(city: String?, state: String?): String {
        return if (state.isNullOrEmpty()) "$city" else "$city, $state"
    }

    /**
     * Rows are: a blank entry, the first part's departure, one row per later part, the last part's
     * arrival, and another blank entry. For parts [travel A to B, non_travel at B, travel B to C]
     * that gives blank, depart A, arrive B with layover, depart B, arrive C, blank. The list must
     * be non-empty, because first() and last() throw otherwise, and each time zone field used must
     * be non-null.
     */
    private fun buildTripDetails(itineraryList: List<ItineraryModel>): List<TripDetailsModel> {
        val tripList = arrayListOf<TripDetailsModel>()

        tripList.add(TripDetailsModel("", "", "", "", "", ""))

        val initialStop = itineraryList.first()
        val initialStopLocation = formatLocation(initialStop.depart_cityname, initialStop.depart_state)
        val initialStopTime = formatTime(initialStop.depart_datetime, initialStop.depart_timezone!!)
        tripList.add(TripDetailsModel("", initialStopLocation, initialStopTime, "", "", ""))

        // The sublist still includes the last part, so a final travel part adds its departure row
        // here and its arrival row below. A part whose type is neither value adds no row.
        val middleStops = itineraryList.subList(1, itineraryList.size)
        for (stop in middleStops) {
            if (stop.part_type == "travel") {
                val middleDepartStopLocation = formatLocation(stop.depart_cityname, stop.depart_state)
                val middleDepartStopTime = formatTime(stop.depart_datetime, stop.depart_timezone!!)
                tripList.add(TripDetailsModel("", middleDepartStopLocation, middleDepartStopTime, "", "", ""))
            } else if (stop.part_type == "non_travel") {
                val middleStopLocation = formatLocation(stop.location_cityname, stop.location_state)
                val middleStopArrivalTime = formatTime(stop.arrive_datetime, stop.location_timezone!!)
                val middleStopLayoverHours = computeLayoverText(stop)
                tripList.add(TripDetailsModel("", middleStopLocation, "", middleStopArrivalTime, middleStopLayoverHours, ""))
            }
        }

        val finalStop = itineraryList.last()
        val finalStopLocation = formatLocation(finalStop.arrive_cityname, finalStop.arrive_state)
        val finalStopTime = formatTime(finalStop.arrive_datetime, finalStop.arrive_timezone!!)
        tripList.add(TripDetailsModel("", finalStopLocation, "", finalStopTime, "", ""))

        tripList.add(TripDetailsModel("", "", "", "", "", ""))

        return tripList
    }

    private fun readIntent() {
        // A missing trip id throws here, before any layout is set.
        tripId = intent.getStringExtra("trip_id") ?: throw IllegalArgumentException("No trip_id provided in Intent extras")

        itineraryInfo = intent?.extras?.get("itinerary_info") as ItineraryInfoModel?
    }

    private fun loadRouteInformation() {
        AnalyticsManager.trackScreenView("Route Information Screen")
        showLoadingState()
        // A passed itinerary skips the network request entirely.
        if (itineraryInfo != null) showLocalItinerary()
        else fetchItineraryFromServer()
    }

    private fun showLocalItinerary() {
        // If the passed info holds no itinerary list, nothing is bound and the loading container
        // stays visible.
        val itineraryList = itineraryInfo?.itinerary ?: return
        val tripList = buildTripDetails(itineraryList)
        setupRecyclerView(tripList)

        findViewById<ConstraintLayout>(R.id.loading_container).visibility = View.GONE
    }

    private fun fetchItineraryFromServer() {
        // The request and the row building run off the main thread, and only binding and hiding
        // the loader return to the UI thread. The request body is {"trip_ids": [tripId]}, and the
        // result map is read back by the same id. If any step yields null, nothing is posted.
        doAsync {
            val idsObj = JSONObject()
            val tripIdsList = JSONArray().put(tripId as String)
            idsObj.put("trip_ids", tripIdsList)
            val application = BuildInfo.getDalratroApplication(this@RouteInformationActivity)
            val response = application?.clientAPIManager?.getItineraryInfo(idsObj)
            val itineraryList = response?.result?.get(tripId as String)?.itinerary
            if (itineraryList != null) {
                val tripList = buildTripDetails(itineraryList)
                uiThread {
                    setupRecyclerView(tripList)
                    findViewById<ConstraintLayout>(R.id.loading_container).visibility = View.GONE
                }
            }
        }
    }

    private fun showLoadingState() {
        findViewById<TextView>(R.id.txt_loading).text = getString(R.string.routeinformation_loading)
        findViewById<TextView>(R.id.txt_loading_msg).text = getString(R.string.routeinformation_msg)
        findViewById<ConstraintLayout>(R.id.loading_container).visibility = View.VISIBLE
    }

    private fun setupRecyclerView(itineraryList: List<TripDetailsModel>) {
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_activity_route_information).layoutManager = layoutManager
        routeInformationAdapter = RouteInformationAdapter(this, itineraryList)
        findViewById<RecyclerView>(R.id.rv_activity_route_information).adapter = routeInformationAdapter
        findViewById<RecyclerView>(R.id.rv_activity_route_information).addItemDecoration(DividerItemDecoration(this, layoutManager.orientation))
        findViewById<RecyclerView>(R.id.rv_activity_route_information).setHasFixedSize(true)
        // Keeps up to 100 off-screen rows bound, so scrolling back does not rebind them.
        findViewById<RecyclerView>(R.id.rv_activity_route_information).setItemViewCacheSize(100)
    }

    private fun setupActionBarTitle() {
        supportActionBar?.setDisplayShowTitleEnabled(false)

        findViewById<TextView>(R.id.title).text = getString(R.string.routeinformation_title)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        setupActionBarTitle()

        toolbar.setNavigationIcon(R.drawable.w_ic_back_button)
        toolbar.setNavigationContentDescription("back")
        toolbar.setNavigationOnClickListener { onBackClicked(this, it) }
    }

    private fun onBackClicked(activity: RouteInformationActivity, view: View) {
        activity.onBackPressed()
    }

    /**
     * Only layover and transfer stops get hours: the departure minus the arrival in seconds,
     * divided by 3600. So 5400 s gives 1.5; any other stop type gives an empty string.
     */
    private fun computeLayoverText(itineraryItem: ItineraryModel): String {
        val layoverHours = if (itineraryItem.stop_type == "layover" || itineraryItem.stop_type == "transfer") {
            val layoverInSecond = itineraryItem.depart_datetime - itineraryItem.arrive_datetime
            DateUtils.formatHoursDecimal((layoverInSecond/3600.0f))
        } else {""}
        return layoverHours
    }

    private fun showLayout() {
        setContentView(R.layout.activity_route_information)
    }

    /**
     * Order matters. The intent is read first so a missing id fails early, and the content view
     * must be set before the toolbar and loading views are looked up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readIntent()
        showLayout()
        setupToolbar()
        loadRouteInformation()
    }
}
