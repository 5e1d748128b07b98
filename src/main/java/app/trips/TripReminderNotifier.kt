/*
 * Schedules local reminder notifications for a booked trip leg: one reminding the traveller to
 * print and one announcing the trip, each shown a configured number of seconds before the leg
 * departs. Each schedule method computes a delay from the departure time and builds a notification
 * whose tap opens MyTripsActivity with the trip id. It then packs the built notification into a
 * broadcast Intent for NotificationPublisher and sets a wake-up alarm that fires that broadcast
 * after the delay. On Android 8.0 and later, createNotificationChannels must have registered the
 * two channel ids the builders use before the alarms fire, or the posted notifications are not
 * shown.
 */
package app.trips

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.dalratro.dalratro.NotificationPublisher
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.psearch.MultiTripModel
import com.dalratro.dalratro.mytrips.ui.MyTripsActivity

/**
 * Wrapping the given context makes resources, applicationContext and getSystemService on this
 * object resolve through it, while the context field is used directly for Intents, strings and the
 * alarm service.
 */
class TripReminderNotifier(private val context: Context) : ContextWrapper(context) {
    private val tag = TripReminderNotifier::class.java.simpleName

    // Get a reference to the NotificationManager
    private val notificationManager by lazy {
        // Resolved on first use, which happens only when a channel is created.
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * On Android 8.0 and later the builder is bound to print_reminder_channel, which
     * createPrintReminderChannel registers; older versions use the channel-less constructor with
     * otherwise identical settings. BigTextStyle repeats the text so a long message expands
     * instead of being cut to one line, and auto-cancel removes the notification once it is
     * tapped.
     */
    private fun buildPrintNotification(contentText: String, pendingIntent: PendingIntent): NotificationCompat.Builder {
        val largeIcon = BitmapFactory.decodeResource(this.resources, R.drawable.ic_action_action_print)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder(applicationContext, "print_reminder_channel")
                    .setSmallIcon(R.drawable.ic_stat_notification_icon)
                    .setColor(ContextCompat.getColor(this, R.color.dalratro_notification))
                    .setContentText(contentText)
                    .setLargeIcon(largeIcon)
                    .setStyle(NotificationCompat.BigTextStyle()
                    .bigText(contentText))
                    .setAutoCancel(true)
                    .setDefaults(7)
                    .setContentIntent(pendingIntent)
        } else {
            NotificationCompat.Builder(applicationContext)
                    .setSmallIcon(R.drawable.ic_stat_notification_icon)
                    .setColor(ContextCompat.getColor(this, R.color.dalratro_notification))
                    .setContentText(contentText)
                    .setLargeIcon(largeIcon)
                    .setStyle(NotificationCompat.BigTextStyle()
                    .bigText(contentText))
                    .setAutoCancel(true)
                    .setDefaults(7)
                    .setContentIntent(pendingIntent)
        }
    }

    //Creates a notification builder with a large icon from the resource, a text body and a pending
    //intent
    private fun buildTripNotification(contentText: String, pendingIntent: PendingIntent): NotificationCompat.Builder {
        // Uses the launcher icon as large icon, unlike the print reminder, and
        // trip_reminder_channel on Android 8.0 and later, matching createTripReminderChannel.
        val largeIcon = BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder(applicationContext, "trip_reminder_channel")
                    .setSmallIcon(R.drawable.ic_stat_notification_icon)
                    .setColor(ContextCompat.getColor(this, R.color.dalratro_notification))
                    .setContentText(contentText)
                    .setLargeIcon(largeIcon)
                    .setStyle(NotificationCompat.BigTextStyle()
                    .bigText(contentText))
                    .setAutoCancel(true)
                    .setDefaults(7)
                    .setContentIntent(pendingIntent)
        } else {
            NotificationCompat.Builder(applicationContext)
                    .setSmallIcon(R.drawable.ic_stat_notification_icon)
                    .setColor(ContextCompat.getColor(this, R.color.dalratro_notification))
                    .setContentText(contentText)
                    .setLargeIcon(largeIcon)
                    .setStyle(NotificationCompat.BigTextStyle()
                    .bigText(contentText))
                    .setAutoCancel(true)
                    .setDefaults(7)
                    .setContentIntent(pendingIntent)
        }
    }

    /**
     * Schedules the print reminder for one leg; calling it again for the same tripId replaces the
     * earlier alarm, because the broadcast PendingIntent has the same request code and target.
     */
    fun schedulePrintReminder(tripLeg: MultiTripModel, tripId: Long) {

        //Preparing delay for print reminder
        val printTimeFunction = context.getString(R.string.print_notification_time).toLong()
        val timeInSecondsFunction = System.currentTimeMillis() / 1000
        val departDatetimeUTCFunction = tripLeg.depart_datetime_utc
        val printNothingTitleFunction = context.getString(R.string.print_notification_trip)
        // The offset comes from a string resource parsed with toLong, so a non-numeric value
        // throws NumberFormatException; depart_datetime_utc is treated as epoch seconds since it
        // is compared with the current time in seconds. For departure 10,000, offset 3,600 and now
        // 5,000 the delay is (10,000 - 3,600 - 5,000) * 1000 = 1,400,000 ms.
        var delayFunction = ((departDatetimeUTCFunction - printTimeFunction - timeInSecondsFunction) * 1000)
        if (delayFunction < 0L) { //edge case - reminder time is earlier than now
            // A reminder whose time has already passed is still shown rather than dropped.
            delayFunction = 5000L //5 seconds from now, short timer
        }

        //  Preparing to show notification at correct time
        // Intent opened when the notification is tapped
        val intent = Intent(Intent.ACTION_MAIN)
        intent.setClass(context, MyTripsActivity::class.java)
        // The id and notification_type extras carry the trip and the reminder kind to
        // MyTripsActivity.
        intent.putExtra("id", tripId)
        intent.putExtra("notification_type", "print_reminder")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        val unique_id = 100000000.toLong()
        // Offsetting by unique_id keeps print request codes apart from the trip reminder's, which
        // use tripId itself: tripId 42 gives 100,000,042 here and 200,000,042 for the broadcast
        // below. toInt keeps only the low 32 bits, so ids near Int.MAX_VALUE wrap to other values.
        val request_id = tripId + unique_id
        val pendingIntent: PendingIntent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from Android 6.0 on, so older versions pass no flags.
            pendingIntent = PendingIntent.getActivity(context, request_id.toInt(), intent, PendingIntent.FLAG_IMMUTABLE)
        }
        else {
            pendingIntent = PendingIntent.getActivity(context, request_id.toInt(), intent, 0)
        }

        //This intent is sent when the alarm fires
        val printNotification = buildPrintNotification(printNothingTitleFunction, pendingIntent)
        val notificationIntent = Intent(context, NotificationPublisher::class.java)
        notificationIntent.putExtra("notification-id", request_id)
        // The built Notification is Parcelable and travels inside the broadcast extras, handed to
        // NotificationPublisher under the notification key together with notification-id.
        notificationIntent.putExtra("notification", printNotification.build())
        val notificationIntent2: PendingIntent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_UPDATE_CURRENT swaps the extras of an existing matching PendingIntent, so a
            // rescheduled reminder carries the newly built notification.
            notificationIntent2 = PendingIntent.getBroadcast(context, (request_id + unique_id).toInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        else {
            notificationIntent2 = PendingIntent.getBroadcast(context, (request_id + unique_id).toInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val futureInMillis = SystemClock.elapsedRealtime() + delayFunction
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, so wall-clock changes do
        // not move the alarm; alarms set this way are cleared on reboot.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, notificationIntent2)
    }

    //Schedules a trip reminder notification for the given trip leg and ID, shown the configured
    //time before departure, or shortly if that time has already passed.
    fun scheduleTripReminder(tripLeg: MultiTripModel, tripId: Long) {

        //Preparing delay for trip reminder
        val tripTimeFunction = context.getString(R.string.trip_notification_time).toLong()
        val timeInSecondsFunction = System.currentTimeMillis() / 1000
        val departDatetimeUTCFunction = tripLeg.depart_datetime_utc

        val tripNothingTitleFunction = context.getString(R.string.booking_notification_trip)
        var tripSomethingTitleFunction = String.format(tripNothingTitleFunction, tripLeg.arrive_cityname)
        // Same delay arithmetic as the print reminder, using the trip offset resource; both titles
        // are format strings filled with the arrival city name.
        var delayFunction = ((departDatetimeUTCFunction - tripTimeFunction - timeInSecondsFunction) * 1000)
        if (delayFunction < 0L) { //edge case - reminder time is earlier than now
            delayFunction = 5000L //5 seconds from now, short timer
            // When the reminder time has passed, the title switches to the soon variant so the
            // text fits a departure that is close.
            tripSomethingTitleFunction = String.format(context.getString(R.string.booking_notification_trip_soon), tripLeg.arrive_cityname)
        }

        //Preparing to show notification at correct time
        // Intent opened when the notification is tapped
        val intent = Intent(Intent.ACTION_MAIN)
        intent.setClass(context, MyTripsActivity::class.java)
        intent.putExtra("id", tripId)
        intent.putExtra("notification_type", "trip_reminder")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        val pendingIntent: PendingIntent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request code is tripId itself; the print reminder's offset codes keep the two
            // kinds apart, and toInt truncates large ids the same way.
            pendingIntent = PendingIntent.getActivity(context, tripId.toInt(), intent, PendingIntent.FLAG_IMMUTABLE)
        }
        else {
            pendingIntent = PendingIntent.getActivity(context, tripId.toInt(), intent, 0)
        }

        //This intent is sent when the alarm fires
        val tripNotification = buildTripNotification(tripSomethingTitleFunction, pendingIntent)
        val notificationIntent = Intent(context, NotificationPublisher::class.java)
        // The notification-id extra here is tripId itself, differing from the print reminder's
        // offset value.
        notificationIntent.putExtra("notification-id", tripId)
        notificationIntent.putExtra("notification", tripNotification.build())
        val notificationIntent2: PendingIntent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationIntent2 = PendingIntent.getBroadcast(context, tripId.toInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        else {
            notificationIntent2 = PendingIntent.getBroadcast(context, tripId.toInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val futureInMillis = SystemClock.elapsedRealtime() + delayFunction
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Scheduling again for the same tripId replaces this alarm, as its PendingIntent matches
        // by request code and target.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, notificationIntent2)
    }

    //Creates the Android 8.0 notification channels for the reminders.
    fun createNotificationChannels() {
        // NotificationChannel exists only from Android 8.0 on, so older versions skip channel
        // creation and the builders use the channel-less constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createTripReminderChannel()
            createPrintReminderChannel()
        }
    }

    /**
     * Calls NotificationChannel directly, so it must run only on Android 8.0 or later, as
     * createNotificationChannels ensures. Re-creating an existing channel id updates name and
     * description but keeps the user's importance and other settings.
     */
    fun createPrintReminderChannel() {
        val name = applicationContext.resources.getString(R.string.print_reminder_title)
        val description = applicationContext.resources.getString(R.string.print_reminder_description)
        val importance = NotificationManager.IMPORTANCE_HIGH
        val notificationChannel = NotificationChannel("print_reminder_channel", name, importance)
        // Configure the notification channel.
        notificationChannel.enableVibration(true)
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = Color.GREEN
        notificationChannel.description = description
        notificationChannel.setShowBadge(false)
        // Public lockscreen visibility shows the full reminder text on a locked screen.
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationManager.createNotificationChannel(notificationChannel)
    }

    fun createTripReminderChannel() {
        val name = applicationContext.resources.getString(R.string.trip_reminder_title)
        val description = applicationContext.resources.getString(R.string.trip_reminder_description)
        val importance = NotificationManager.IMPORTANCE_HIGH
        // The id must match the one buildTripNotification passes, or trip reminders have no
        // channel to post to on Android 8.0 and later.
        val notificationChannel = NotificationChannel("trip_reminder_channel", name, importance)
        // Configure the notification channel.
        notificationChannel.enableVibration(true)
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = Color.GREEN
        notificationChannel.description = description
        notificationChannel.setShowBadge(false)
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationManager.createNotificationChannel(notificationChannel)
    }

    companion object {}
}
