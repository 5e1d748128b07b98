/*
 * Tests TripReminderNotifier's two alarms against Robolectric's shadow AlarmManager and
 * NotificationManager, without a test server. bookedTrip saves a Trip in TripDatabase and builds a
 * matching leg from JSON with Gson. The scheduled alarm is fired by sending its PendingIntent, and
 * idling lets the notification post. The trip reminder's notification opens MyTripsActivity, which
 * goes on to the saved trip's old-style details. Timing is checked against elapsedRealtime, with a
 * tolerance for the time the test itself takes.
 */
package com.dalratro.dalratro.mytrips

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.SystemClock
import app.trips.TripReminderNotifier
import com.dalratro.dalratro.model.psearch.MultiTripModel
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.idle
import com.dalratro.dalratro.mytrips.ui.MyTripDetailsOldActivity
import com.dalratro.dalratro.mytrips.ui.MyTripsActivity
import com.google.gson.Gson
import db.TripDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import trips.Trip

/** Trip and print reminders for a booked trip, the notification, and opening the trip from it. */
@RunWith(RobolectricTestRunner::class)
class TripReminderTest {

    /**
     * The application under test, shared by the system services and the database.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadows expose the scheduled alarms and posted notifications for inspection.
     */
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** A booked leg to Chicago departing in the given number of seconds, saved as the booking screens save it. */
    private fun bookedTrip(departsIn: Long): Pair<MultiTripModel, Long> {
        // Departure in epoch seconds; arrival is 18000 s (five hours) later in both the JSON leg
        // and the saved Trip.
        val departUtc = System.currentTimeMillis() / 1000 + departsIn
        val leg = Gson().fromJson("{\"trip_id\":\"DAL,CHI,TMX\",\"depart_datetime_utc\":$departUtc,\"arrive_datetime_utc\":${departUtc + 18000}," +
            "\"depart_cityname\":\"Dallas\",\"arrive_cityname\":\"Chicago\",\"carrier\":\"TMX\"}", MultiTripModel::class.java)
        val trip = Trip()
        trip.departCity = "Dallas"; trip.arriveCity = "Chicago"; trip.carrier = "TMX"
        trip.departTime = departUtc; trip.arriveTime = departUtc + 18000; trip.confirmationNumber = "TMX-555"
        // insert returns the row id. The reminders are keyed by it, and the notification tap hands
        // the trip back with it.
        return leg to TripDatabase(app).insert(trip)
    }

    @Test
    fun tripReminderFiresANotificationThatOpensTheTrip() {
        // The channels exist from the application's start.
        assertTrue(app.getSystemService(NotificationManager::class.java).getNotificationChannel("trip_reminder_channel") != null)
        // 2 days = 172800 s ahead, well outside the three-hour window.
        val (leg, id) = bookedTrip(departsIn = 2 * 86400)

        // The leg supplies the times and city, the id the saved trip to reopen.
        TripReminderNotifier(app).scheduleTripReminder(leg, id)

        // Three hours (trip_notification_time) before departure.
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        // 172800 s minus 10800 s (three hours) = 162000 s, so the alarm should fire 162,000,000 ms
        // after now. A 5 s tolerance covers test run time.
        val expected = SystemClock.elapsedRealtime() + (2 * 86400 - 10800) * 1000L
        assertTrue("${alarm.triggerAtTime} vs $expected", Math.abs(alarm.triggerAtTime - expected) < 5000)

        // Sending the PendingIntent delivers what the alarm would. idle then lets the notifier
        // post its notification.
        alarm.operation!!.send()
        idle()
        val notification = notifications.allNotifications.single()
        assertEquals("Your trip to Chicago departs in 3 hours.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("trip_reminder_channel", notification.channelId)

        // Tapping it opens My Trips, which opens the saved trip.
        val tap = shadowOf(notification.contentIntent).savedIntent
        // The tap's saved intent drives My Trips, which immediately starts the details for the
        // trip id it carries.
        val myTrips = Robolectric.buildActivity(MyTripsActivity::class.java, tap).setup().get()
        val opened = shadowOf(myTrips).nextStartedActivity
        assertEquals(MyTripDetailsOldActivity::class.java.name, opened.component?.className)
        assertEquals(id, (opened.getSerializableExtra("dbOrder") as Trip).id)
    }

    @Test
    fun reminderTimesAndTexts() {
        // A trip leaving within the reminder time is announced five seconds from now as leaving soon.
        val (soon, soonId) = bookedTrip(departsIn = 3600)
        // 3600 s is inside the three-hour window, so the alarm cannot go three hours before
        // departure.
        TripReminderNotifier(app).scheduleTripReminder(soon, soonId)
        val soonAlarm = alarms.peekNextScheduledAlarm()!!
        // Instead of a time already past, the alarm is set 5000 ms from now, within 1 s.
        assertTrue(Math.abs(soonAlarm.triggerAtTime - (SystemClock.elapsedRealtime() + 5000)) < 1000)
        soonAlarm.operation!!.send()
        idle()
        assertEquals("Your trip to Chicago departs soon.",
            notifications.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // The print reminder comes a day (print_notification_time) before departure, under its own ids.
        val (later, laterId) = bookedTrip(departsIn = 3 * 86400)
        TripReminderNotifier(app).schedulePrintReminder(later, laterId)
        // The print alarm is picked by latest trigger time, since the earlier short alarm can
        // still be in the list.
        val printAlarm = alarms.scheduledAlarms.maxByOrNull { it.triggerAtTime }!!
        // 3 days minus one day = 2 days = 172,800,000 ms after now.
        val expected = SystemClock.elapsedRealtime() + 2 * 86400 * 1000L
        assertTrue(Math.abs(printAlarm.triggerAtTime - expected) < 5000)
        printAlarm.operation!!.send()
        idle()
        // The trip notification from above is still posted, so the print one is found by its
        // channel.
        val print = notifications.allNotifications.first { it.channelId == "print_reminder_channel" }
        assertEquals("Remember to print your ticket before your trip tomorrow.", print.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The print PendingIntent's request code is the trip id plus 100000000.
        assertEquals(laterId + 100000000, shadowOf(print.contentIntent).requestCode.toLong())
    }
}
