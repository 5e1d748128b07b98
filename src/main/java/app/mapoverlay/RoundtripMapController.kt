/*
 * Keeps a map camera and two overlay views in step with an origin and a destination place on an
 * activity's screen. bindActivity must run first: it looks up the views and starts a
 * MapLayoutWaiter, which calls onMapReady once both layout and map are ready. It also measures the
 * usable map area on the first layout change. onMapReady configures style, layers, settings and
 * padding, and onMapLoaded then frames the camera and fades out the cover overlay. updateCamera
 * picks a framing from which places are set, and the camera listeners swap the static markers for
 * the animated views, which track the marker screen positions.
 */
package app.mapoverlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.os.Handler
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.places.PlaceModel
import app.cache.PingManager as AppCache
import app.util2.AppLogger
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.data.geojson.GeoJsonLayer
import com.jakewharton.rxbinding2.view.RxView

/**
 * The camera and map-loaded overrides below come from these interfaces; they reposition, show or
 * refresh the animated overlays and the camera.
 */
class RoundtripMapController : MapLayoutWaiter.MapReadyListener,
    GoogleMap.OnCameraMoveListener,
    GoogleMap.OnCameraMoveStartedListener,
    GoogleMap.OnCameraMoveCanceledListener,
    GoogleMap.OnCameraIdleListener,
    GoogleMap.OnMapLoadedCallback {

    /**
     * Assigned only in onMapReady; clearMap and updateCamera check isInitialized, but the other
     * methods assume it is already set.
     */
    private lateinit var map: GoogleMap
    /**
     * Set in bindActivity before the MapLayoutWaiter is created, so it is available when
     * onMapReady loads the style and the states layer.
     */
    private lateinit var context: Context

    private lateinit var mapOverlay: View
    private lateinit var usableMapArea: View
    private lateinit var roundtripSelector: View
    private lateinit var animatedOrigin: View
    private lateinit var animatedDestination: View

    /**
     * Both places hold copies made by PlaceModel.copy; a null lat or lng makes the zoom and
     * positioning methods return early.
     */
    private var originPlace: PlaceModel? = null
    private var destinationPlace: PlaceModel? = null
    /**
     * Zero until measureMapArea runs; a zero width or height makes fitBoundsAndGetZoom fall back
     * to 350 px padding.
     */
    private var usableMapAreaWidth: Int = 0
    private var usableMapAreaHeight: Int = 0
    private var visibleAreaOffsetY: Int = 0
    private var usStatesLayer: GeoJsonLayer? = null

    /**
     * Static markers are recreated on every zoom and removed when a camera move starts, where the
     * animated views take their place.
     */
    private var originMarker: Marker? = null
    private var destinationMarker: Marker? = null

    private val className = RoundtripMapController::class.java.simpleName

    // Get screen coordinates of markers and position marker overlays on top of them
    private fun positionAnimatedMarkers() {

        originPlace?.let {
            // The return inside let exits the whole method, so missing origin coordinates, or a
            // null originPlace, also skip positioning the destination.
            val originPosition = map.projection.toScreenLocation(LatLng(it.lat ?: return, it.lng ?: return))
            // Centres the view on the projected point and lifts it 5 dp more; for example, a 40 px
            // wide view at x 300 gets x 280.
            animatedOrigin.x = originPosition.x - (animatedOrigin.width / 2).toFloat()
            animatedOrigin.y = originPosition.y - (animatedOrigin.height / 2).toFloat() - dpToPx(5)
        } ?: return

        destinationPlace?.let {
            val position = map.projection.toScreenLocation(LatLng(it.lat ?: return, it.lng ?: return))
            animatedDestination.x = position.x - (animatedDestination.width / 2).toFloat()
            animatedDestination.y =
                position.y - (animatedDestination.height / 2).toFloat() - dpToPx(5)
        } ?: return

    }

    /**
     * Fades to transparent over 350 ms, then sets GONE, so later calls do nothing.
     */
    private fun fadeOutMapOverlay() {
        // Make sure overlay has not been removed already
        if (mapOverlay.visibility != View.GONE) {
            mapOverlay.animate().alpha(0f).setDuration(350)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        mapOverlay.visibility = View.GONE
                    }
                })
        }
    }

    /**
     * The old origin marker is removed before the field is replaced, so the field holds only
     * the newest marker.
     */
    private fun zoomToLocation(location: LatLng) {
        originMarker?.remove()

        // Place marker at the location, then move map to it and zoom in
        originMarker = map.addMarker(
            MarkerOptions().position(location)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.homescreen_dot))
        )

        // The 9 dp and measured Y offsets shift the target, so the location appears that many
        // pixels left of and above the map centre.
        animateCameraTo(location, 6f, dpToPx(9), visibleAreaOffsetY)
    }

    private fun zoomToBothPlaces() {
        // Zoom map to include both places

        originPlace?.let { origin ->
            destinationPlace?.let { destination ->

                val originLatLng = LatLng(origin.lat ?: return, origin.lng ?: return)
                // Any missing coordinate returns here, before existing markers are touched.
                val destinationLatLng = LatLng(destination.lat ?: return, destination.lng ?: return)

                originMarker?.remove()
                originMarker = map.addMarker(
                    MarkerOptions().position(originLatLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.homescreen_dot))
                )

                destinationMarker?.remove()
                destinationMarker = map.addMarker(
                    MarkerOptions().position(destinationLatLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.homescreen_dot))
                )

                // Compute bounds to fit both place markers
                val builder = LatLngBounds.Builder()
                originMarker?.let {
                    builder.include(it.position)
                }
                destinationMarker?.let {
                    builder.include(it.position)
                }

                // The camera centres on the midpoint of the bounds, and the zoom is the level at
                // which those bounds fill the usable area.
                val fixedBounds = builder.build()
                val zoom = fitBoundsAndGetZoom(fixedBounds)
                val centerPoint = fixedBounds.center

                animateCameraTo(centerPoint, zoom, dpToPx(9), visibleAreaOffsetY)

            } ?: return
        } ?: return

    }

    private fun zoomToIpLocation() {
        // Default location used when no IP location is known

        var loc = LatLng(40.7031772, -74.0474748)

        AppCache.getIpLocation()?.loc?.let {
            // A location at exactly 0.0, 0.0 is treated as unknown; (0.0, 12.5) is still used
            // because lng is non-zero.
            if ((it.lat != 0.0) || (it.lng != 0.0))
                loc = LatLng(it.lat, it.lng)
        }
        zoomToLocation(loc)
    }

    private fun zoomToSinglePlace() {
        originPlace?.let { place ->
            val centerPoint = LatLng(place.lat ?: return, place.lng ?: return)
            zoomToLocation(centerPoint)
        } ?: return
    }

    /**
     * Does nothing while the layer has not been created.
     */
    private fun clearStatesLayer() {
        usStatesLayer?.removeLayerFromMap()
    }

    /**
     * The target is shifted in pixels by the given offsets at the new zoom, and the camera
     * snapshot is restored before animating. The states layer is cleared 2 s after onFinish
     * fires, 4 s after the 2000 ms animation starts.
     */
    private fun animateCameraTo(
        target: LatLng,
        zoom: Float,
        visibleAreaOffsetX: Int,
        visibleAreaOffsetY: Int
    ) {

        val currentCamera = map.cameraPosition
        // Pixel offsets depend on zoom, so the target zoom is applied before projecting; 24 px
        // spans less ground at zoom 6 than at zoom 3.
        map.moveCamera(CameraUpdateFactory.zoomTo(zoom))

        val centerPoint = map.projection.toScreenLocation(target)
        val updatedPoint = Point()
        updatedPoint.x = centerPoint.x + visibleAreaOffsetX
        updatedPoint.y = centerPoint.y + visibleAreaOffsetY

        val updatedLatLng = map.projection.fromScreenLocation(updatedPoint)

        map.moveCamera(CameraUpdateFactory.newCameraPosition(currentCamera))
        // onCancel is empty, so an interrupted animation never schedules the states layer removal.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(updatedLatLng, zoom), 2000, object : GoogleMap.CancelableCallback {
            override fun onCancel() {
            }

            override fun onFinish() {
                // Handler() binds to the calling thread's looper, here the thread running the map
                // callback.
                val handler = Handler()
                handler.postDelayed({
                    // Remove state boundary lines after the camera animation has finished.
                    clearStatesLayer()
                }, 2000)
            }
        })
    }

    private fun setUpMapSettings() {
        val uiSettings = map.uiSettings
        // With gestures off, the camera moves only through code in this class.
        uiSettings.setAllGesturesEnabled(false)
        uiSettings.setZoomControlsEnabled(false)
        uiSettings.setCompassEnabled(false)
        uiSettings.setMapToolbarEnabled(false)
        // Returning false keeps the map's default marker-click behaviour.
        map.setOnMarkerClickListener { false }
        map.setOnCameraMoveListener(this)
        map.setOnCameraMoveStartedListener(this)
        map.setOnCameraMoveCanceledListener(this)
        map.setOnCameraIdleListener(this)
    }

    /**
     * Moves the camera to fit the bounds, reads the resulting zoom and restores the old camera, so
     * only the number is kept.
     */
    private fun fitBoundsAndGetZoom(bounds: LatLngBounds): Float {
        val originalCamera = map.cameraPosition
        val width = usableMapAreaWidth
        val height = usableMapAreaHeight
        if ((height == 0) || width == 0) {
            AppLogger.log(className, "using 350 bounds")
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 350))
        } else {
            // Fits the bounds into a box the size of the usable area with no padding, not into the
            // whole map view.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, 0))
        }

        val zoom = map.cameraPosition.zoom
        AppLogger.log(className, "Value of zoom: $zoom")
        map.moveCamera(CameraUpdateFactory.newCameraPosition(originalCamera))
        return zoom
    }

    private fun initStatesLayer() {
        // Kept in a field so clearStatesLayer can remove it after a camera animation.
        usStatesLayer =
            GeoJsonLayer(map, R.raw.google_maps_dalratro_us_states, context)
    }

    private fun setMapPadding() {
        // Position map's "Legal" text
        map.setPadding(dpToPx(18), dpToPx(0), dpToPx(0), dpToPx(5))
    }

    /**
     * Example: selector top 1500 and area bottom 1400 give a bottom offset of 50; a container
     * height of 1800 gives centre 900; area top 200 and height 1200 give centre 800; the offset is
     * then |900 − 800 − 50| = 50.
     */
    private fun measureMapArea(containerView: View, layoutEvent: Any?) {
        // Compute the real size of the usable map area by subtracting the area covered by the user interface
        val fragmentContainerBottom = roundtripSelector.top
        val usableMapAreaBottom = usableMapArea.bottom
        val bottomBoundaryOffset = (fragmentContainerBottom - usableMapAreaBottom) / 2
        usableMapAreaWidth = usableMapArea.width
        AppLogger.log(className, "usableMapAreaWidth: $usableMapAreaWidth")
        usableMapAreaHeight = usableMapArea.height
        AppLogger.log(className, "usableMapAreaHeight: $usableMapAreaHeight")
        val containerViewCenterY = containerView.height / 2
        val usableMapAreaCenterY = usableMapArea.top + usableMapArea.height / 2
        visibleAreaOffsetY = Math.abs(containerViewCenterY - usableMapAreaCenterY - bottomBoundaryOffset)
        AppLogger.log(className, "visibleAreaOffsetY: $visibleAreaOffsetY")
        // Reframes with the new measurements; before the map is ready, this only logs and returns.
        updateCamera()
    }

    fun clearMap() {
        // Guarded because it can be called before the map exists.
        if (::map.isInitialized)
            map.clear()
    }

    private fun loadMapStyle() {
        // Customize the styling of the base map using a JSON object defined
        // in a raw resource file.
        try {
            // setMapStyle returns false on invalid JSON, while a missing resource throws
            // NotFoundException instead.
            val success = map.setMapStyle(
                MapStyleOptions.loadRawResourceStyle(context, R.raw.google_maps_dalratro_style)
            )
            if (!success) {
                Log.e(className, "Style parsing failed.")
            }
        } catch (e: Resources.NotFoundException) {
            Log.e(
                className,
                "Can't find style. Error: ",
                e
            )
        }

    }

    /**
     * The map field must be set before the setup calls, which all read it. The map-loaded
     * callback is registered last.
     */
    override fun onMapReady(map: GoogleMap?) {
        // A null map leaves the controller unconfigured, and every later updateCamera returns
        // early.
        if (map == null) return
        this.map = map
        loadMapStyle()
        initStatesLayer()
        setUpMapSettings()
        setMapPadding()
        // Registered after the setup so onMapLoaded sees a styled, configured map.
        this.map.setOnMapLoadedCallback(this)
    }

    override fun onCameraMove() {
        // Runs on every camera frame so the animated views follow the projected places during
        // animation.
        positionAnimatedMarkers()
    }

    /**
     * Each place that is set gets its animated view shown and its marker removed. The overlays
     * are then repositioned.
     */
    override fun onCameraMoveStarted(i: Int) {
        originPlace?.let {
            animatedOrigin.visibility = View.VISIBLE
            originMarker?.remove()
        }
        destinationPlace?.let {
            animatedDestination.visibility = View.VISIBLE
            destinationMarker?.remove()
        }
        positionAnimatedMarkers()
    }

    /**
     * Runs the first framing after tiles load, then removes the overlay that covered the unstyled
     * map.
     */
    override fun onMapLoaded() {
        updateCamera()
        fadeOutMapOverlay()
    }

    override fun onCameraMoveCanceled() {
    }

    override fun onCameraIdle() {
        // Repositions again 1 s after the camera settles, on the thread that called onCameraIdle.
        Handler().postDelayed({
            positionAnimatedMarkers()
        }, 1000)
    }

    fun updateCamera() {

        if (!::map.isInitialized) {
            AppLogger.log(className, "updateCamera - map is null")
            return
        }

        // Both places zoom to their bounds, the origin alone zooms to it, and no origin falls back
        // to the location from AppCache.getIpLocation(); a destination without an origin is
        // ignored.
        originPlace?.let {
            destinationPlace?.let {
                AppLogger.log(className, "zoomMapsBothPlaces")
                zoomToBothPlaces()
            } ?: run {
                AppLogger.log(className, "zoomMapsSinglePlace")
                zoomToSinglePlace()
            }
        } ?: run {
            AppLogger.log(className, "zoomMapsDefault")
            zoomToIpLocation()
        }
    }

    /**
     * Truncates, not rounds; at a density of 2.75, 9 dp gives 24 px.
     */
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

    fun setDestinationPlace(destinationPlace: PlaceModel) {
        AppLogger.log(className, "setDestinationPlace")
        // Stores a copy, so later changes to the caller's object have no effect until the place is
        // set again.
        this.destinationPlace = PlaceModel.copy(destinationPlace)
    }

    fun setOriginPlace(originPlace: PlaceModel) {
        AppLogger.log(className, "setOriginPlace")
        this.originPlace = PlaceModel.copy(originPlace)
    }

    @SuppressLint("CheckResult")
    fun bindActivity(activity: AppCompatActivity) {
        // Views and context are assigned before MapLayoutWaiter starts, because onMapReady and the
        // camera callbacks read them.
        context = activity.applicationContext
        mapOverlay = activity.findViewById(R.id.map_overlay)
        usableMapArea = activity.findViewById(R.id.usable_maparea)
        roundtripSelector = activity.findViewById(R.id.roundtrip_selector)

        animatedOrigin = activity.findViewById(R.id.animated_origin)
        animatedDestination = activity.findViewById(R.id.animated_destination)

        // The cast throws if the fragment with that id is missing or is not a SupportMapFragment.
        val mapFragment =
            activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as SupportMapFragment
        // Initiate map listener so we'll know when map finishes loading
        MapLayoutWaiter(mapFragment, this)

        val searchMainscreenContent = activity.findViewById<View>(R.id.container)

        // take(1) measures only the first layout change, so later size changes keep the old
        // values; the subscription is not stored.
        RxView.layoutChanges(searchMainscreenContent).take(1)
            .subscribe { measureMapArea(searchMainscreenContent, it) }
    }
}
