// Stand-in for the Kotlin Android Extensions synthetic properties of layout activity_mytrips_kt:
// one property per view, each a findViewById (no view cache).
package kotlinx.android.synthetic.main.activity_mytrips_kt

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.dalratro.dalratro.R
import com.dalratro.dalratro.mytrips.view.ContactCarrierView
import com.dalratro.dalratro.mytrips.view.MyTripsNotesView
import com.dalratro.dalratro.mytrips.view.RateShareView
import com.dalratro.dalratro.mytrips.view.SlidingTabLayout

/**
 * Every read calls findViewById again. The non-null type means a read before setContentView, or in
 * a layout without this id, throws NullPointerException. The property name differs from the id it
 * reads.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar_actionbar)
val Activity.toolbarTitle: TextView get() = findViewById(R.id.toolbarTitle)
val Activity.viewPager: ViewPager get() = findViewById(R.id.viewPager)
/**
 * The view is cast to the declared class at each read, so a view of another class under this id
 * throws ClassCastException there.
 */
val Activity.slidingTabLayout: SlidingTabLayout get() = findViewById(R.id.slidingTabLayout)

// These three views look themselves up by their own ids (ViewIds.rateShareRoot,
// ViewIds.mytrips_notes_view, ViewIds.contact_carrier_view), so the layout gives them those ids.
val Activity.rateShareView: RateShareView get() = findViewById(R.id.rateShareRoot)
val Activity.myTripsNotesView: MyTripsNotesView get() = findViewById(R.id.mytrips_notes_view)
val Activity.contactCarrierView: ContactCarrierView get() = findViewById(R.id.contact_carrier_view)
