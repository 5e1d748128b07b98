package com.dalratro.dalratro.mytrips.room

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import dao.BookingDao

/**
 * Room database for the user's trips, shared as a single lazily built instance.
 * @see BookingDao
 */
abstract class BookingRoomDatabase : RoomDatabase() {
    companion object {
        /**
         * Marked volatile so a thread reading outside the lock sees the instance another thread
         * has written.
         */
        @Volatile
        private var INSTANCE: BookingRoomDatabase? = null

        private fun buildDatabase(context: Context): BookingRoomDatabase {

            // The application context is used so the shared instance never holds on to an
            // Activity.
            return Room.databaseBuilder(context.applicationContext, BookingRoomDatabase::class.java,
                    "dalratro_my_trips.db")
                    .build()
        }


        fun getDatabase(context: Context): BookingRoomDatabase {
            // double-checked locking so the database is only built once
            var database = INSTANCE
            if (database == null) {
                synchronized(this) {
                    // Read again under the lock because another thread may have built the database
                    // while this one waited.
                    database = INSTANCE
                    if (database == null) {
                        database = buildDatabase(context)
                        INSTANCE = database
                    }
                }
            }
            // Cannot be null here, since every path assigns it.
            return database!!

        }
    }

    /**
     * Returns the DAO for the stored bookings
     */
    abstract fun bookingDao(): BookingDao
}
