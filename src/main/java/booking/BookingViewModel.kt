/*
 * Gives the booking screens access to the Booking table through the Room DAO. Inserts are queued
 * on one shared daemon thread, while reads run directly on the caller's thread.
 */
package booking

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dalratro.dalratro.mytrips.room.BookingRoomDatabase
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The saved bookings (Room table "Booking") as the booking screens use them: the order-complete
 * screen and the booking browser add a booking, My Trips reads one back. Room does not allow
 * database work on the main thread, so inserts run on a single background thread, in order;
 * getTripRecord blocks and must be called off the main thread.
 */
class BookingViewModel(application: Application) : AndroidViewModel(application) {

    private val bookingDao = BookingRoomDatabase.getDatabase(application).bookingDao()

    fun insertTripRecord(tripRecord: TripRecord) {
        writer.execute { bookingDao.insert(tripRecord) }
    }

    fun getTripRecord(id: Long, confirmationNumber: String): TripRecord? =
        bookingDao.getTripRecord(id, confirmationNumber)

    companion object {
        // Held in the companion so every instance shares one writer, which keeps inserts from all
        // screens in submission order. As a daemon thread, it does not keep the process alive.
        private val writer: ExecutorService = Executors.newSingleThreadExecutor { r ->
            Thread(r, "booking-db").apply { isDaemon = true }
        }
    }
}
