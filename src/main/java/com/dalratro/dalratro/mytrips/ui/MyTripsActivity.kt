/*
 * Shows trips in two pager tabs, upcoming and past, taken from a cached server response, the local
 * trip database or paged server requests. onCreate reads the intent extras, builds the toolbar and
 * pager, then initializes the account manager. Its auth listener picks between network and cache
 * and calls loadTrips. Each loader splits items by arrival time against the current epoch second,
 * sorts upcoming by departure from earliest and past from latest, then gives both lists to the
 * adapter's tab views on the UI thread. Background loads share orders, offset and emptyPageCount,
 * guarded by the activity's monitor.
 */
package com.dalratro.dalratro.mytrips.ui

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.viewpager.widget.ViewPager
import app.account.AccountManager
import app.account.CognitoPoolProvider
import app.analytics.AnalyticsManager
import app.base.BaseDrawerActivity
import app.callback.AuthHandler
import app.cache.TripsCache
import app.mytrips.list.TripsPagerAdapter
import app.util2.AppLogger
import app.util2.BuildInfo
import app.util2.ContextUtils
import prefs.PreferencesProvider
import com.google.gson.Gson
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.tix.trips.OrderModel
import db.TripDatabase
import trips.Trip
import kotlinx.android.synthetic.main.activity_mytrips_kt.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MyTripsActivity : BaseDrawerActivity()
{
   private val className = MyTripsActivity::class.java.simpleName
   /**
    * Number of orders held so far: sent as the next request's start and set to orders.size after
    * each accepted page or cache load; resetState puts it back to 0.
    */
   private var offset = 0
   /**
    * Counts server replies with a count of 0 since the last reset; once it passes 1, remote loads
    * stop redrawing the tabs.
    */
   private var emptyPageCount = 0
   private var accountManager: AccountManager? = null
   /**
    * -1 means no trip to open; onResume opens the given database trip once and then sets this back
    * to -1 so later resumes skip it.
    */
   private var dbId: Long = -1
   private var notificationType: String = ""
   private var bookingCompleted: Boolean = false
   /**
    * Set by the auth listener from network state; loadTrips branches on it.
    */
   private var useCache = true
   /**
    * Orders from every accepted page, in page order; background loads change it only inside
    * synchronized(this).
    */
   private var orders: MutableList<OrderModel> = ArrayList()
   /**
    * Both flags start true, are reset to true by resetState and are turned false by the loaders;
    * they are passed as the second argument of showOrders.
    */
   private var upcomingAscending = true
   private var pastDescending = true

   private val authListener: AuthHandler  = object: AuthHandler
   {
      override fun onSignOut()
      {
      }

      override fun onFailure(e: Exception)
      {
         AppLogger.log(className, "onFailure: ${CognitoPoolProvider.getErrorMessage(e)}")
      }

      // Online: paging state is cleared so the server is read again from offset 0. Offline: the
      // cache or database is used. Both branches then load.
      override fun onSuccess() {
         if (ContextUtils.isNetworkConnected(this@MyTripsActivity)) {
            useCache = false
            resetState()
         }
         else {
            useCache = true
         }
         loadTrips()
      }
   }

   override fun getCurrentNavItem(): Int
   {
      return 1
   }

   override fun onCreate(savedInstanceState: Bundle?)
   {
      super.onCreate(savedInstanceState)

      // Must run before the bookingCompleted check below and before onResume reads dbId.
      readIntent()

      setContentView(R.layout.activity_mytrips_kt)

      setupToolbar()
      setupViewPager()
      // The loaders cast viewPager.adapter to TripsPagerAdapter, so the adapter is set up before
      // the account callbacks can reach loadTrips.
      setupAccount()

      if (bookingCompleted) {
         rateShareView.setup(this)
      }
   }

   override fun onCreateOptionsMenu(menu: Menu?): Boolean
   {
      menuInflater.inflate(R.menu.mytrips_menu, menu)

      return super.onCreateOptionsMenu(menu)
   }

   override fun onOptionsItemSelected(item: MenuItem): Boolean
   {
      when (item.itemId)
      {
         R.id.action_info ->
         {
            // The first name comes from the sync "profile" dataset only when logged in and a sync
            // manager exists; otherwise the notes view gets an empty string.
            var firstName = ""
            if(accountManager?.isLoggedIn() == true && CognitoPoolProvider.getSyncManager() != null)
            {
               val dataset = CognitoPoolProvider.getSyncManager().openOrCreateDataset("profile")
               firstName = if(dataset?.get("firstName") != null) dataset.get("firstName") else ""
            }

            myTripsNotesView.show(firstName)
            trackNotesDialog()
         }
      }
      // Returns true for every item, so the super implementation is never consulted.
      return true
   }

   override fun onPrepareOptionsMenu(menu: Menu?): Boolean
   {
      menu?.findItem(R.id.action_info)

      return super.onPrepareOptionsMenu(menu)
   }

   override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
   {
      super.onActivityResult(requestCode, resultCode, data)

      accountManager?.onActivityResult(requestCode, resultCode, data)
   }

   override fun onStart()
   {
      super.onStart()

      accountManager?.onStart(this)
   }

   override fun onStop()
   {
      super.onStop()

      accountManager?.renewSession()
   }

   override fun onResume()
   {
      super.onResume()

      // Track this screen
      AnalyticsManager.trackScreenView("My Trips Screen")

      // A dbId from the intent is tracked and opened here, after the activity is visible.
      if(dbId > -1)
      {
         trackNotification(notificationType)
         openDbTrip(dbId)
         dbId = -1
      }

      // Refresh toolbar icons
      invalidateOptionsMenu()

      // If a refresh was requested through the feedback preferences, restart the activity
      val preferences = PreferencesProvider.getPreferences(this, "Dalratro_feedback")

      // The flag is cleared and committed synchronously before recreating, so the new instance
      // does not see it and restart again.
      if(preferences.getBoolean("refresh_mytrips", false))
      {
         val editor = preferences.edit()
         editor.putBoolean("refresh_mytrips", false)
         editor.commit()

         recreateActivity()
      }
   }

   private fun recreateActivity()
   {
      finish()
      startActivity(intent)
   }

   private fun readIntent()
   {
      // Missing extras fall back to -1, empty and false, meaning no trip, no notification event
      // and no rate view.
      dbId = intent.extras?.getLong("id", -1) ?: -1
      notificationType = intent.extras?.getString("notification_type", "") ?: ""
      bookingCompleted = intent.extras?.getBoolean("booking_completed", false) ?: false
   }

   private fun setupToolbar()
   {
      setSupportActionBar(toolbar)
      setupTitle()

      supportActionBar?.elevation = 0.0f
   }

   private fun setupViewPager()
   {
      viewPager.adapter = TripsPagerAdapter(this)
      // Keeps one page on each side of the current one attached.
      viewPager.offscreenPageLimit = 1
      slidingTabLayout.setDistributeEvenly(true)
      slidingTabLayout.setViewPager(viewPager)

      slidingTabLayout.setOnPageChangeListener(object : ViewPager.OnPageChangeListener
      {
         /**
          * This method will be invoked when a new page becomes selected.
          * @param position Position index of the new selected page.
          */
         override fun onPageSelected(position: Int)
         {
            trackTabSwitch(position)
         }

         /**
          * This method will be invoked when the current page is scrolled, either as part
          * of a programmatically initiated smooth scroll or a user initiated touch scroll.
          * @param position Position index of the first page currently being displayed.
          * Page position+1 will be visible if positionOffset is nonzero.
          * @param positionOffset Value from [0, 1) indicating the offset from the page at position.
          * @param positionOffsetPixels Value in pixels indicating the offset from position.
          */
         override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

         /**
          * Called when the scroll state changes. Useful for discovering when the user
          * begins dragging, when the pager is automatically settling to the current page,
          * or when it is fully stopped/idle.
          * @param state The new scroll state.
          * @see ViewPager.SCROLL_STATE_IDLE
          *
          * @see ViewPager.SCROLL_STATE_DRAGGING
          *
          * @see ViewPager.SCROLL_STATE_SETTLING
          */
         override fun onPageScrollStateChanged(state: Int) {}
      })

      // Starts on position 0, the upcoming tab in trackTabSwitch's mapping.
      viewPager.currentItem = 0
   }

   private fun setupTitle()
   {
      supportActionBar?.setDisplayShowTitleEnabled(false)

      toolbarTitle.text = getString(R.string.navdrawer_item_my_trips)
   }

   private fun setupAccount()
   {
      // The manager is created once; initialize runs on every call with the same listener.
      if(accountManager == null) initAccountManager()
      accountManager?.initialize(this, authListener)
   }

   private fun initAccountManager()
   {
      if(accountManager == null) accountManager = AccountManager(this)
   }

   private fun trackNotification(type: String)
   {
      // An empty type means the screen was not opened from a notification, so no event is sent.
      if(type.isEmpty()) return

      AnalyticsManager.trackStructuredEvent("notification", "click", type, "")
   }

   private fun trackNotesDialog()
   {
      AnalyticsManager.trackStructuredEvent("my_trips", "click", "show_my_trips_notes_dialog", "")
   }

   private fun trackContactCarrierDialog()
   {
      AnalyticsManager.trackStructuredEvent("my_trips", "click", "show_contact_carrier_dialog", "")
   }

   private fun trackTabSwitch(position: Int)
   {
      val params = HashMap<String, String>()

      // Position 0 maps to upcoming and any other position to past; for example, position 1 sends
      // the JSON {"tab":"past"} as the event's last argument.
      when (position)
      {
         0  ->  params["tab"] = "upcoming"
         else ->  params["tab"] = "past"
      }

      val json = Gson().toJson(params)

      AnalyticsManager.trackStructuredEvent("my_trips", "click", "switch_tab", json)
   }

   fun openTrip(trip: Trip)
   {
      // Only the id is used; the trip is read again from the database.
      openDbTrip(trip.id)
   }

   fun openOrder(order: OrderModel)
   {
      val intent = Intent(this, MyTripDetailsNewActivity::class.java)
      intent.putExtra("order", order)
      startActivity(intent)
   }

   private fun resetState()
   {
      // Called before a server reload so the next request starts at offset 0 and the first
      // accepted page rebuilds the list.
      orders = ArrayList()
      offset = 0
      upcomingAscending = true
      pastDescending = true
      emptyPageCount = 0
   }

   private fun openDbTrip(id: Long)
   {
      val db = TripDatabase(this)
      val trip = db.getTrip(id)
      // The database is closed before any activity starts; an unknown id gives null and nothing
      // opens.
      db.close()

      if(trip != null)
      {
         val intent = Intent(this, MyTripDetailsOldActivity::class.java)
         intent.putExtra("dbOrder", trip)
         startActivity(intent)
      }
   }

   fun showContactCarrier()
   {
      contactCarrierView.show()
      trackContactCarrierDialog()
   }

   fun loadTrips()
   {
      if(useCache) {
         // The presence of a cache decides between cache and database; loadCachedOrders reads it
         // again.
         if (TripsCache.readCache(this) != null) {
            loadCachedOrders()
         }
         else {
            loadDatabaseTrips()
         }
      }
      else {
         loadRemoteOrders()
      }
   }

   private fun loadDatabaseTrips()
   {
      val db = TripDatabase(this)
      val trips = db.getAllTrips()
      db.close()

      // Times are compared as epoch seconds, with >= so an arrival equal to now counts as
      // upcoming: with now 1000, arrival 1000 is upcoming and 999 is past.
      val now = (System.currentTimeMillis() / 1000).toDouble()
      val upcoming: ArrayList<Trip> = ArrayList()
      val past: ArrayList<Trip> = ArrayList()

      for(trip in trips)
      {
         if(trip.arrivalTime >= now) upcoming.add(trip)
         else past.add(trip)
      }

      // Ascending
      if(upcoming.size > 1) {
         upcoming.sortWith(Comparator<Trip> { a, b
            -> compareValues(a.departureTime, b.departureTime)
         })
      }

      // Descending
      if(past.size > 1) {
         past.sortWith(Comparator<Trip> { a, b
            -> compareValues(b.departureTime, a.departureTime)
         })
      }

      (viewPager.adapter as TripsPagerAdapter).getUpcomingView()?.showTrips(upcoming)
      (viewPager.adapter as TripsPagerAdapter).getPastView()?.showTrips(past)
   }

   private fun loadCachedOrders()
   {
      doAsync {

         // If the cache is gone by now, the task ends and nothing is shown.
         val trips = TripsCache.readCache(this@MyTripsActivity) ?: return@doAsync

         synchronized(this@MyTripsActivity) {
            orders.clear()
            orders.addAll(trips.result.orders)

            // Offset becomes the cached count, so a remote load without a reset would continue
            // after the cached page.
            offset = orders.size
         }

         val now = (System.currentTimeMillis() / 1000).toDouble()
         val upcoming: ArrayList<OrderModel> = ArrayList()
         val past: ArrayList<OrderModel> = ArrayList()

         // Splits the cache snapshot, not the shared list, so concurrent remote changes do not
         // affect this redraw.
         for(order in trips.result.orders)
         {
            if(order.arriveDateTimeUTC >= now) upcoming.add(order)
            else past.add(order)
         }

         // Cached lists are always shown with both flags false.
         upcomingAscending = false
         pastDescending = false

         if(upcoming.size > 1) {
            upcoming.sortWith(Comparator<OrderModel> { a, b
               -> compareValues(a.departDateTimeUTC, b.departDateTimeUTC)
            })
         }

         if(past.size > 1) {
            past.sortWith(Comparator<OrderModel> { a, b
               -> compareValues(b.departDateTimeUTC, a.departDateTimeUTC)
            })
         }

         uiThread {
            (viewPager.adapter as TripsPagerAdapter).getUpcomingView()?.showOrders(upcoming, upcomingAscending)
            (viewPager.adapter as TripsPagerAdapter).getPastView()?.showOrders(past, pastDescending)
         }
      }
   }

   /**
    * This method loads the orders from the server,
    * starting at the current offset.
    */
   fun loadRemoteOrders()
   {
      doAsync {

         val params: LinkedHashMap<String, String> = LinkedHashMap()

         params["offset"] = offset.toString()
         params["locale"] = ContextUtils.getLanguageTag(this@MyTripsActivity)

         val app = BuildInfo.getDalratroApplication(this@MyTripsActivity)

         // A missing application, API manager or response ends the task with no UI change.
         val response = app?.clientAPIManager?.getTrips(params) ?: return@doAsync

         val meta = response.meta ?: return@doAsync

         // If this is the initial request, save/cache the response
         if(offset == 0) TripsCache.updateCacheAsync(this@MyTripsActivity, response)

         val returnedOffset = meta.offset ?: 0
         // A missing count reads as 0 and so counts as an empty page.
         val returnedCount = meta.count ?: 0

         val now = (System.currentTimeMillis() / 1000).toDouble()
         val upcoming: ArrayList<OrderModel> = ArrayList()
         val past: ArrayList<OrderModel> = ArrayList()

         // Each tab also starts a load, so responses arrive on several threads at once: one at a
         // time checks and fills the list, or the same page could be added twice.
         val emptyPagesNow = synchronized(this@MyTripsActivity) {
            // Clear the list when the first page is returned
            if(returnedOffset == 0) orders.clear()

            // Add this offset of orders to our global list, unless an earlier request for the same
            // offset already added it
            if(returnedCount > 0 && returnedOffset == orders.size) {
               // Example: with 20 orders held, a reply for offset 20 with 10 orders is appended
               // and offset becomes 30; a second reply for offset 20 then fails the check and is
               // dropped. A reply with orders but a mismatched offset is neither added nor counted
               // as empty.
               orders.addAll(response.result.orders)
               offset = orders.size
            }
            else if(returnedCount == 0) {
               emptyPageCount++
            }

            // The whole accumulated list is split, so each redraw shows every page received so
            // far.
            for(order in orders)
            {
               if(order.arriveDateTimeUTC >= now) upcoming.add(order)
               else past.add(order)
            }

            // Taken now: read on the UI thread, a later empty page could hide this one too.
            emptyPageCount
         }

         // Upcoming is flagged false once any past order exists or an empty page arrives; past
         // only on an empty page.
         if(past.isNotEmpty() || returnedCount == 0) upcomingAscending = false
         if(returnedCount == 0) pastDescending = false

         if(upcoming.size > 1) {
            upcoming.sortWith(Comparator<OrderModel> { a, b
               -> compareValues(a.departDateTimeUTC, b.departDateTimeUTC)
             })
         }

         if(past.size > 1) {
            past.sortWith(Comparator<OrderModel> { a, b
               -> compareValues(b.departDateTimeUTC, a.departDateTimeUTC)
            })
         }

         uiThread {
            // The first empty page still redraws, so an account with no orders shows empty tabs;
            // the second and later empty pages leave the tabs as they are.
            if(emptyPagesNow <= 1)
            {
               (viewPager.adapter as TripsPagerAdapter).getUpcomingView()?.showOrders(upcoming, upcomingAscending)
               (viewPager.adapter as TripsPagerAdapter).getPastView()?.showOrders(past, pastDescending)
            }
         }
      }
   }
}
