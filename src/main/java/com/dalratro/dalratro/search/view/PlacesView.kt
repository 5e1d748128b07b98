/*
 * Shows a place-picker overlay that opens with a current-location entry, up to three recent
 * locations and up to three recent trips from a RecentSearchStore, and replaces that list with
 * remote predictions once the input is longer than one character. initialize must run before the
 * overlay is used, because it sets the activity, the host callback, the adapter and the text
 * pipeline. showOverlay then opens only once a host is attached and the overlay has been laid out.
 * Typed text passes a 175 ms debounce into searchPredictions, which fetches on a background thread
 * and posts results only if the input still matches. Picks made in the adapter come back through
 * the PlacesListener methods, which hide the keyboard, forward the pick to the CalendarHost and
 * animate the overlay back toward its anchor.
 */
package com.dalratro.dalratro.search.view

import app.analytics.AnalyticsManager
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.location.Location
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.jakewharton.rxbinding2.widget.RxTextView
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.places.PlaceModel
import app.mapoverlay.CalendarHost
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import places.PlacesAdapter
import places.PlacesListener
import recent.RecentSearchStore
import app.items.SortableItem
import app.sorting.ItemSorter
import app.util2.AppLogger
import app.util2.BuildInfo
import app.util2.ContextUtils
import java.util.Locale
import java.util.concurrent.TimeUnit

class PlacesView
        @JvmOverloads
        constructor(
                context: Context,
                attrs: AttributeSet? = null,
                defStyle: Int = 0
        ) : ConstraintLayout(context, attrs, defStyle),
                PlacesListener {

    // Caches view lookups by id so repeated getViewById calls skip findViewById; entries are never
    // removed here.
    var viewCache: MutableMap<Int, View> = mutableMapOf()
    // Set only by initialize; hideKeyboard, focusAndShowKeyboard and searchPredictions read it, so
    // they need initialize to have run.
    private lateinit var activity: Activity
    private var parentCallback: CalendarHost? = null
    private var recentSearchStore: RecentSearchStore? = null
    // Created in initialize; refreshItems and the prediction callback push lists through it.
    private lateinit var placesAdapter: PlacesAdapter
    private var lastLocation: Location? = null
    private val className: String = PlacesView::class.java.simpleName
    private var anchorView: View? = null
    // Shrink factor computed in showOverlay and reused by hideOverlay, so the close animation ends
    // at the size the open animation started from.
    private var scale: Float = 0.toFloat()
    // Drives isOriginSelection and the trip_type analytics value.
    private var isDeparting = true
    // The text watcher refreshes only below this length and isLongEnough searches only above it,
    // so a single character, such as "a", does neither and the current list stays.
    private val minQueryLength = 1
    // Holds PlaceModel headers and entries mixed with SortableItem trips; getRecentSearches
    // replaces it with a new list each time, so refreshItems passes the current list to the
    // adapter explicitly.
    private var items: MutableList<Any> = mutableListOf()
    // Refilled from scratch on each prediction response, with locality matches first.
    private val suggestions: MutableList<Any> = mutableListOf()
    // Copied from the host in hideProgress; searchPredictions does nothing while it is empty.
    private var sessionToken: String = ""

    // A failed lookup is not cached, so the next call for that id tries findViewById again.
    override fun getViewById(viewId: Int): View? {
        var view = viewCache[viewId]
        if (view == null) {
            view = findViewById(viewId)
            if (view != null) {
                viewCache[viewId] = view
            }
        }
        return view
    }

    // The entry has only a label; its ID, details and coordinates are left empty or zero.
    private fun addCurrentLocationItem() {
        val placeModel = PlaceModel()
        placeModel.description = context.getString(R.string.places_current_location)
        placeModel.details = ""
        placeModel.placeID = ""
        placeModel.lat = 0.0
        placeModel.lng = 0.0
        items.add(placeModel)
    }

    // Adds a header and then at most the first three non-null trips in the order given; for
    // example, five trips yield the header plus trips one to three. Nothing is added when the list
    // is empty.
    private fun addRecentHistory(sortableItems: List<SortableItem>) {
        val recentTrips = sortableItems.mapNotNull { it }
        if (recentTrips.isNotEmpty()) {
            val headerModel = PlaceModel()
            headerModel.description = context.getString(R.string.places_recent_history)
            items.add(headerModel)
            if (recentTrips.size > 3) {
                items.addAll(recentTrips.subList(0, 3))
            } else {
                items.addAll(recentTrips)
            }
        }
    }

    // Builds a PlaceModel from every trip's origin, then from every trip's destination. It skips
    // any name already present as a PlaceModel description in items, not in the list being built
    // here. The list is then deduplicated by description, keeping the first occurrence. Example:
    // trips A→B and B→C give A, B, B, C, then A, B, C, so the header plus those three are added.
    private fun addRecentLocations(sortableItems: List<SortableItem>) {
        val sortableOrigins: MutableList<Any> = mutableListOf()
        sortableItems.forEach { sortableItem ->
            if (!containsOrigin(items, sortableItem)) {
                val placeModel = PlaceModel()
                placeModel.description = sortableItem.originName
                placeModel.details = sortableItem.originDetails
                placeModel.placeID = sortableItem.originPlaceID
                placeModel.lat = sortableItem.originLat
                placeModel.lng = sortableItem.originLng
                sortableOrigins.add(placeModel)
            }
        }
        sortableItems.forEach { sortableItem ->
            if (!containsDestination(items, sortableItem)) {
                val placeModel = PlaceModel()
                placeModel.description = sortableItem.destinationName
                placeModel.details = sortableItem.destinationDetails
                placeModel.placeID = sortableItem.destinationPlaceID
                placeModel.lat = sortableItem.destinationLat
                placeModel.lng = sortableItem.destinationLng
                sortableOrigins.add(placeModel)
            }
        }
        val distinctSortableOrigins = sortableOrigins.distinctBy {
            (it as PlaceModel).description
        }
        if (distinctSortableOrigins.isNotEmpty()) {
            val headerModel = PlaceModel()
            headerModel.description = context.getString(R.string.places_recent_locations)
            items.add(headerModel)
            if (distinctSortableOrigins.size > 3) {
                items.addAll((distinctSortableOrigins as MutableList<Any>).subList(0, 3))
            } else {
                items.addAll(distinctSortableOrigins)
            }
        }
    }

    // Matches on the description text only, not on place ID or coordinates.
    private fun containsDestination(existingItems: List<Any>, newItem: SortableItem): Boolean =
            existingItems.any { it is PlaceModel && it.description == newItem.destinationName }

    private fun containsOrigin(existingItems: List<Any>, newItem: SortableItem): Boolean =
            existingItems.any { it is PlaceModel && it.description == newItem.originName }

    private fun hideKeyboard() {
        // The keyboard is hidden through the input's window token, so nothing happens if the input
        // view is not found.
        val inputView = getViewById(R.id.places_input) as EditText?
        if (inputView != null) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as
                    InputMethodManager
            imm.hideSoftInputFromWindow(inputView.windowToken, 0)
        }
    }

    private fun trackCancelSelection() {
        val attributes: MutableMap<String, Any> = HashMap()
        attributes["trip_type"] = tripType

        // Attributes are sent as one JSON string, for example {"trip_type":"depart"}.
        val attrsString = Gson().toJson(attributes)

        AnalyticsManager
                .trackStructuredEvent(
                        "place_search",
                        "click",
                        "cancel_place_selection",
                        attrsString
                )
    }

    private fun trackSelectCurrentLocation() {
        val attributes: MutableMap<String, Any> = HashMap()
        attributes["trip_type"] = tripType

        val attrsString = Gson().toJson(attributes)

        AnalyticsManager
                .trackStructuredEvent(
                        "place_search",
                        "click",
                        "select_current_location",
                        attrsString
                )
    }

    private fun trackSelectRecentLocation() {
        val attributes: MutableMap<String, Any> = HashMap()
        attributes["trip_type"] = tripType

        val attrsString = Gson().toJson(attributes)

        AnalyticsManager
                .trackStructuredEvent(
                        "place_search",
                        "click",
                        "select_recent_location",
                        attrsString
                )
    }

    // Does nothing until initialize has created the store. Order matters: the current-location
    // entry goes in first, and addRecentLocations checks names against items, which at that moment
    // holds only that entry.
    private fun getRecentSearches() {
        recentSearchStore?.let {
            val recentSearches = it.searches
            ItemSorter.sort(recentSearches)
            items = ArrayList()
            addCurrentLocationItem()
            addRecentLocations(recentSearches)
            addRecentHistory(recentSearches)
        }
    }

    private val tripType: String
        get() = if (isDeparting) "depart" else "return"

    private fun trackSelectRecentTrip() {
        val attributes: MutableMap<String, Any> = HashMap()
        attributes["trip_type"] = tripType

        val attrsString = Gson().toJson(attributes)

        AnalyticsManager
                .trackStructuredEvent(
                        "place_search",
                        "click",
                        "select_recent_trip",
                        attrsString
                )
    }

    // Unlike the other tracking calls, this one also records the picked prediction's place ID and
    // its list position.
    private fun trackSelectMapsPrediction(placeId: String, position: Int) {
        val attributes: MutableMap<String, Any> = HashMap()

        attributes["place_id"] = placeId
        attributes["position"] = position
        attributes["trip_type"] = tripType

        val attrsString = Gson().toJson(attributes)

        AnalyticsManager
                .trackStructuredEvent(
                        "place_search",
                        "click",
                        "select_maps_prediction",
                        attrsString
                )
    }

    // The store is created before getRecentSearches so that items is filled before the adapter is
    // built from it; the list view and the text pipeline are wired afterwards.
    fun initialize(activity: Activity, callback: CalendarHost) {
        parentCallback = callback
        this.activity = activity
        recentSearchStore = RecentSearchStore(context)

        getRecentSearches()

        (getViewById(R.id.places_input) as EditText).apply {
            addTextChangedListener(
                    object : TextWatcher {
                        // Clearing the text restores the recent list and hides the clear button;
                        // any non-empty text shows the button.
                        override fun afterTextChanged(s: Editable?) {
                            if (s != null) {
                                if (s.length < minQueryLength) {
                                    refreshItems()
                                }
                                if (s.isEmpty()) {
                                    (getViewById(R.id.places_clear) as ImageView).visibility =
                                            View.GONE
                                } else {
                                    (getViewById(R.id.places_clear) as ImageView).visibility =
                                            View.VISIBLE
                                }
                            }
                        }

                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    }
            )
        }
        (getViewById(R.id.places_clear) as ImageView).setOnTouchListener { view, event ->
            onSearchFieldTouch(view, event)
        }

        // The adapter gets this view as its PlacesListener, so selections come back through the
        // override methods below.
        placesAdapter = PlacesAdapter(activity, this, items)

        (getViewById(R.id.places_list) as RecyclerView).apply {
            adapter = placesAdapter
            layoutManager = LinearLayoutManager(this@PlacesView.context)
        }

        // Texts of one character or fewer are dropped, and a query is emitted only after 175 ms
        // pass with no further change. By RxJava's default for throttleWithTimeout, onQueryChanged
        // then runs on the computation scheduler, not the main thread.
        RxTextView.textChanges(getViewById(R.id.places_input) as EditText)
                .filter(::isLongEnough)
                .throttleWithTimeout(175, TimeUnit.MILLISECONDS)
                .map(::toQueryString)
                .subscribe(::onQueryChanged)
    }

    fun setLastLocation(lastLocation: Location?) {
        this.lastLocation = lastLocation
    }

    override
    // Only the cancel button is wired here; the other listeners wait for initialize.
    fun onFinishInflate() {
        super.onFinishInflate()
        (getViewById(R.id.places_cancel) as ImageView).setOnClickListener(::onCancelClicked)
    }

    // Records the cancel first, then hides the keyboard and animates the overlay closed.
    private fun onCancelClicked(view: View) {
        trackCancelSelection()
        hideKeyboard()
        hideOverlay()
    }

    private fun searchPredictions(query: String) {
        if (sessionToken.isEmpty()) {
            return
        }
        doAsync {
            // Lowercasing with Locale.ROOT keeps the request independent of the device's locale
            // case rules.
            val languageTag = ContextUtils.getLanguageTag(context)
                    .lowercase(Locale.ROOT)
            val lowerCaseQuery = query.lowercase(Locale.ROOT)
            val params = mutableMapOf<String, String>()
            params["sessiontoken"] = sessionToken

            // Yields null when the application or its API manager is unavailable; an empty
            // suggestion list is then shown.
            val predictionsResponse =
                    BuildInfo.getDalratroApplication(activity)
                            ?.clientAPIManager
                            ?.getPredictions(
                                    languageTag,
                                    lowerCaseQuery,
                                    params
                            )

            uiThread {
                // Drops a stale response: if the user kept typing, the input no longer equals the
                // query this request was made for.
                if ((getViewById(R.id.places_input) as EditText).text.toString() != query) {
                    return@uiThread
                }
                suggestions.clear()
                if (predictionsResponse != null) {
                    val placeModels: MutableList<PlaceModel> = mutableListOf()
                    // Only an "OK" status fills suggestions. Localities come first and other
                    // places follow, each group keeping its own order; for example, cafe, city
                    // (locality), street becomes city, cafe, street.
                    if (predictionsResponse.result?.status == "OK") {
                        predictionsResponse.result.predictions.forEach {
                            val placeModel =
                                    PlaceModel().apply {
                                        description = it.description
                                        placeID = it.place_id
                                    }
                            // Check if the place is a locality or not
                            if (it.types != null && it.types.contains("locality")) {
                                suggestions.add(placeModel)
                            } else {
                                placeModels.add(placeModel)
                            }
                        }
                        suggestions.addAll(placeModels)
                    }
                }
                placesAdapter.updatePlaces(suggestions, false)
            }
        }
    }

    // Handles touches on the clear button: lifting the finger empties the input and reloads the
    // recent list. Returning true consumes every touch event.
    private fun onSearchFieldTouch(view: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            (getViewById(R.id.places_input) as EditText).setText("")
            refreshItems()
        }

        return true
    }

    // Example: "ab" passes and "a" does not, because the length must exceed minQueryLength.
    private fun isLongEnough(input: CharSequence): Boolean = input.length > minQueryLength

    private fun toQueryString(query: CharSequence): String = query.toString()

    private fun onQueryChanged(query: String) {
        searchPredictions(query)
    }

    // Rebuilds items from the store before handing them to the adapter, so the list reflects the
    // latest searches.
    private fun refreshItems() {
        getRecentSearches()
        placesAdapter.updatePlaces(items, true)
    }

    private fun focusAndShowKeyboard() {
        (getViewById(R.id.places_input) as EditText).requestFocus()

        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as
                InputMethodManager
        // Called only after the open animation ends, so the keyboard appears over the fully grown
        // overlay.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    // Does nothing, and only logs, when no host is attached or the overlay has zero height, which
    // means it has not been laid out yet.
    fun showOverlay(anchorView: View, isDeparting: Boolean) {
        if (parentCallback == null) {
            AppLogger.warning(className, "No parent class attached")
            return
        }

        val placesView = getViewById(R.id.places_overlay) as PlacesView?

        if (placesView == null || placesView.height == 0) {
            AppLogger.warning(className, "places_overlay not ready yet")
            return
        }

        // Copies the host's session token so that predictions can run during this session.
        hideProgress()

        this.isDeparting = isDeparting

        (getViewById(R.id.places_input) as EditText).setText("")
        refreshItems()

        parentCallback?.onOverlayShown()

        AnalyticsManager.trackScreenView("Place Search Screen")

        this.anchorView = anchorView

        val rect = Rect()
        this.anchorView?.getGlobalVisibleRect(rect)

        // Example: an anchor 60 px tall over an 1800 px overlay gives (60 / 1800) * 3 = 0.1.
        this.scale = (rect.height() / placesView.height.toFloat()) * 3

        AppLogger.debug(className, "rectangle.height: " + rect.height().toFloat())
        AppLogger.debug(className, "places_overlay.height: " + placesView.height.toFloat())
        AppLogger.debug(className, "lastScale: " + scale)

        // Start shrunk and transparent over the anchor view, then grow to full size
        placesView.apply {
            alpha = 0.0f
            scaleX = this@PlacesView.scale
            scaleY = this@PlacesView.scale
            // rect.bottom minus rect.height() equals rect.top, so this shifts the view by rect.top
            // minus half its height. If the overlay's top sits at screen y 0, an anchor top of 400
            // and a height of 1800 give -500, moving the center from 900 to 400.
            translationY = (rect.bottom - (height / 2.0f) - (rect.height()))
            visibility = View.VISIBLE
        }

        (getViewById(R.id.places_header_container) as ConstraintLayout).alpha =
                0.0f

        // The header starts fading in 100 ms later and runs for 200 ms, so both animations end at
        // about 300 ms.
        placesView.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .translationY(0f)
                .setDuration(300)
                .setListener(
                        object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                focusAndShowKeyboard()
                            }
                        }
                )

        (getViewById(R.id.places_header_container) as ConstraintLayout).animate()
                .setStartDelay(100)
                .setDuration(200)
                .alpha(1f)
    }

    // isAnimated only decides whether the host is told; the closing animation always runs. All
    // animate() calls on one view share a single animator, so the listener set here replaces the
    // one from showOverlay. When anchorView is null the rect stays empty, giving a translation of
    // minus half the height.
    fun hideOverlay(isAnimated: Boolean = true) {
        if (isAnimated) {
            parentCallback?.onOverlayHidden()
        }

        val rect = Rect()
        anchorView?.getGlobalVisibleRect(rect)

        (getViewById(R.id.places_overlay) as PlacesView).apply {
            animate()
                    .alpha(0f)
                    .scaleX(this@PlacesView.scale)
                    .scaleY(this@PlacesView.scale)
                    .translationY((rect.bottom - (height / 2.0f) - (rect.height())))
                    .setDuration(300)
                    .setListener(
                            object : AnimatorListenerAdapter() {
                                // The overlay is set to GONE only after the fade ends, so it stays
                                // visible while it animates out.
                                override fun onAnimationEnd(animation: Animator) {
                                    (this@PlacesView.getViewById(R.id.places_overlay) as PlacesView).visibility =
                                            View.GONE
                                }
                            }
                    )
        }
    }

    // Copies the host's session token; it is called from showOverlay and also by the adapter
    // through the listener.
    override fun hideProgress() {
        parentCallback?.let {
            sessionToken = it.sessionToken
        }
    }

    // Only records the recent-trip selection; no view changes here.
    override fun closeSheet() {
        trackSelectRecentTrip()
    }

    // Lets the adapter tell whether a pick fills the origin or the destination.
    override fun isOriginSelection(): Boolean = isDeparting

    // The keyboard is hidden before the parent takes over. Closing the overlay tells the parent
    // (onOverlayHidden), which brings its own views back.
    override fun saveTrip(
            originPlace: PlaceModel,
            destinationPlace: PlaceModel,
            departDate: String,
            returnDate: String?
    ) {
        hideKeyboard()
        parentCallback?.saveTrip(originPlace, destinationPlace, departDate, returnDate)
        hideOverlay()
    }

    // Recent entries and predictions are tracked as different events; only predictions send the
    // place ID and position.
    override fun trackPlaceSelection(placeId: String, position: Int, isRecentSearch: Boolean) {
        if (!isRecentSearch) {
            trackSelectMapsPrediction(placeId, position)
        } else {
            trackSelectRecentLocation()
        }
    }

    // Same order as saveTrip: keyboard first, then the host, then the close, which notifies the
    // host again through onOverlayHidden.
    override fun setDestinationPlace(destinationPlace: PlaceModel) {
        hideKeyboard()
        parentCallback?.setDestinationPlace(destinationPlace)
        hideOverlay()
    }

    override fun setOriginPlace(originPlace: PlaceModel) {
        hideKeyboard()
        parentCallback?.setOriginPlace(originPlace)
        hideOverlay()
    }

    // Forwards straight to the adapter's own selection handling, as if the place had been picked
    // in the list.
    fun addPlaceToAdapter(placeModel: PlaceModel) {
        placesAdapter.onPlaceSelected(placeModel)
    }

    // Only records the current-location pick.
    override fun showProgress() {
        trackSelectCurrentLocation()
    }

    // Returns whatever setLastLocation last stored, which is null until the host supplies one.
    override fun getLastLocation(): Location? = lastLocation

    override fun getSessionToken(): String = sessionToken

    companion object
}
