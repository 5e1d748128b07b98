package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import booking.TripRecord

/**
 * Access to the "Booking" table (implementation: com.dalratro.dalratro.mytrips.room.BookingDaoImpl).
 * Room runs none of this on the main thread.
 */
@Dao
interface BookingDao {

    /** Stores a booking and returns its row id. */
    @Insert
    fun insert(tripRecord: TripRecord): Long

    /** The booking with that row id, if its confirmation number matches too. */
    @Query("SELECT * FROM Booking WHERE id = :id AND confirmationNumber = :confirmationNumber LIMIT 1")
    fun getTripRecord(id: Long, confirmationNumber: String): TripRecord?
}
