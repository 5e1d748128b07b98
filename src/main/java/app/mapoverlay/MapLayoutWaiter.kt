package app.mapoverlay

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewTreeObserver
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment

// We need both the layout and the map to finish loading
// before running map animations. MapLayoutWaiter helps us with this.
class MapLayoutWaiter(
    private val mapFragment: SupportMapFragment,
    private val toBeNotified: MapReadyListener
) : ViewTreeObserver.OnGlobalLayoutListener, OnMapReadyCallback {

    /**
     * Both flags must be true before notifying. Whichever of onMapReady and onGlobalLayout runs second
     * triggers the callback.
     */
    private var layoutReady = false
    private var mapReady = false

    private var googleMap: GoogleMap? = null
    /**
     * This is read once at construction. A null view skips the layout wait entirely.
     */
    private val mapFragmentView: View? = mapFragment.view

    init {
        observeLayout()
    }

    private fun notifyIfReady() {
        if (layoutReady && mapReady) {
            toBeNotified.onMapReady(googleMap)
        }
    }

    private fun observeLayout() {
        // A zero width or a zero height means the view has not been laid out yet.
        if ((mapFragmentView != null) && (mapFragmentView.width == 0)) {
            // Map fragment has no dimensions yet; wait for the layout to happen.

            mapFragmentView.viewTreeObserver.addOnGlobalLayoutListener(this)
        } else if ((mapFragmentView != null) && (mapFragmentView.height == 0)) {
            // Map fragment has no dimensions yet; wait for the layout to happen.

            mapFragmentView.viewTreeObserver.addOnGlobalLayoutListener(this)
        } else {
            // Map fragment has dimensions we can use.

            layoutReady = true
        }
        // This runs after the layout check, so a layout that is already known is set before
        // onMapReady can arrive.
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        this.mapReady = true
        this.notifyIfReady()
    }

    @SuppressLint("NewApi")
    override fun onGlobalLayout() {
        // The listener is removed on the first layout pass, so layoutReady is set only once from
        // here.
        mapFragmentView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)

        this.layoutReady = true
        this.notifyIfReady()
    }

    interface MapReadyListener {
        fun onMapReady(googleMap: GoogleMap?)
    }

}
