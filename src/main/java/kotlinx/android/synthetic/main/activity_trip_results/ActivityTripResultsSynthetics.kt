/*
 * Gives the trip results activity named, typed access to its list, filter bar, headings, overlays,
 * and loading and no-results panels. Every read searches the activity's current content view, so
 * these work only after setContentView has set a layout containing the ids.
 */
package kotlinx.android.synthetic.main.activity_trip_results

import android.app.Activity
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.dalratro.dalratro.R
import com.dalratro.dalratro.quaridex.view.FiltersSortingScrollView
import com.dalratro.dalratro.quaridex.view.LivelinkModalView
import com.dalratro.dalratro.tripsummary.view.AmenitiesView

// Stand-in for the kotlin-android-extensions properties of layout activity_trip_results: one
// property per view id, each a plain findViewById.

val Activity.rvQuariDex: RecyclerView get() = findViewById(R.id.rvQuariDex)
val Activity.filtersSummaryView: FiltersSortingScrollView get() = findViewById(R.id.filtersSummaryView)
val Activity.tvQuariDexTitle: TextView get() = findViewById(R.id.tvQuariDexTitle)
val Activity.tvQuariDexSubtitle: TextView get() = findViewById(R.id.tvQuariDexSubtitle)
val Activity.amenitiesView: AmenitiesView get() = findViewById(R.id.amenitiesView)
val Activity.livelink_modal_overlay: LivelinkModalView get() = findViewById(R.id.livelink_modal_overlay)
/**
 * Written with the fully qualified class instead of an import; the effect is the same.
 */
val Activity.nearbyPlacesView: com.dalratro.dalratro.quaridex.view.NearbyPlacesView get() = findViewById(R.id.nearbyPlacesView)
val Activity.layout_searchLoadingAnimation: ConstraintLayout get() = findViewById(R.id.layout_searchLoadingAnimation)
/**
 * A view under this id that is not a ConstraintLayout throws ClassCastException on read.
 */
val Activity.layout_no_results: ConstraintLayout get() = findViewById(R.id.layout_no_results)
