/*
 * Stores each started search as a row of one SQLite table and reads them all back as SortableItem
 * objects. save inserts with conflict replacement on the unique trip key, and getAllSearches
 * orders by timestamp, so the newest save of a trip sits last. The private Helper creates the
 * table on first open and drops it when the version rises. The database opens lazily on the first
 * read or save, and the searches property gives a new copy on every read.
 */
package recent

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.items.SortableItem

/**
 * The searches the user started, kept on the device (SQLite). A search of the same trip (same
 * places and dates) replaces the older entry, so each trip is listed once, with its newest time.
 */
class RecentSearchStore(context: Context) {

    /**
     * Holds the application context, so a store kept longer than an activity does not keep that
     * activity alive.
     */
    private val helper = Helper(context.applicationContext)

    /** Every stored search, oldest first: last() is the newest. */
    fun getAllSearches(): List<SortableItem> {
        val searches = ArrayList<SortableItem>()
        // Rows with equal timestamps come in no defined order; use closes the cursor even when
        // read throws.
        helper.readableDatabase.query(TABLE, null, null, null, null, null, "$TIMESTAMP ASC").use { cursor ->
            while (cursor.moveToNext()) {
                searches.add(read(cursor))
            }
        }
        return searches
    }

    /** The stored searches as a list the caller may sort or change. */
    val searches: MutableList<SortableItem>
        get() = getAllSearches().toMutableList()

    fun save(item: SortableItem) {
        val values = ContentValues().apply {
            put(ORIGIN_NAME, item.originName)
            put(ORIGIN_DETAILS, item.originDetails)
            put(ORIGIN_PLACE_ID, item.originPlaceID)
            put(ORIGIN_LAT, item.originLat)
            put(ORIGIN_LNG, item.originLng)
            put(DESTINATION_NAME, item.destinationName)
            put(DESTINATION_DETAILS, item.destinationDetails)
            put(DESTINATION_PLACE_ID, item.destinationPlaceID)
            put(DESTINATION_LAT, item.destinationLat)
            put(DESTINATION_LNG, item.destinationLng)
            put(DEPART_DATE, item.departDate)
            // SQLite treats NULLs in a UNIQUE key as distinct. Storing a missing return date as ""
            // lets two searches without one replace each other, and the column is also NOT NULL.
            put(RETURN_DATE, item.returnDate ?: "")
            put(TIMESTAMP, item.timestamp)
            put(PRIORITY, item.priority)
        }
        // A row with the same origin and destination place ids and dates is deleted, and a new one
        // is inserted with a new _id. Its names, coordinates, time and priority all come from
        // item.
        helper.writableDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * A later read or save opens the database again.
     */
    fun close() {
        helper.close()
    }

    /**
     * Column positions are looked up by name for each row; a missing column throws
     * IllegalArgumentException.
     */
    private fun read(cursor: Cursor): SortableItem = SortableItem().apply {
        originName = cursor.getString(cursor.getColumnIndexOrThrow(ORIGIN_NAME))
        originDetails = cursor.getString(cursor.getColumnIndexOrThrow(ORIGIN_DETAILS))
        originPlaceID = cursor.getString(cursor.getColumnIndexOrThrow(ORIGIN_PLACE_ID))
        originLat = cursor.getDouble(cursor.getColumnIndexOrThrow(ORIGIN_LAT))
        originLng = cursor.getDouble(cursor.getColumnIndexOrThrow(ORIGIN_LNG))
        destinationName = cursor.getString(cursor.getColumnIndexOrThrow(DESTINATION_NAME))
        destinationDetails = cursor.getString(cursor.getColumnIndexOrThrow(DESTINATION_DETAILS))
        destinationPlaceID = cursor.getString(cursor.getColumnIndexOrThrow(DESTINATION_PLACE_ID))
        destinationLat = cursor.getDouble(cursor.getColumnIndexOrThrow(DESTINATION_LAT))
        destinationLng = cursor.getDouble(cursor.getColumnIndexOrThrow(DESTINATION_LNG))
        departDate = cursor.getString(cursor.getColumnIndexOrThrow(DEPART_DATE))
        // A search saved without a return date reads back as "", not null.
        returnDate = cursor.getString(cursor.getColumnIndexOrThrow(RETURN_DATE))
        timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(TIMESTAMP))
        priority = cursor.getInt(cursor.getColumnIndexOrThrow(PRIORITY))
    }

    private class Helper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

        override fun onCreate(db: SQLiteDatabase) {
            // The UNIQUE clause gives save its one-row-per-trip replacement. Names and coordinates
            // are not part of it, so the same place under two place ids counts as two trips.
            db.execSQL(
                "CREATE TABLE $TABLE (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "$ORIGIN_NAME TEXT NOT NULL, $ORIGIN_DETAILS TEXT NOT NULL, $ORIGIN_PLACE_ID TEXT NOT NULL, " +
                    "$ORIGIN_LAT REAL NOT NULL, $ORIGIN_LNG REAL NOT NULL, " +
                    "$DESTINATION_NAME TEXT NOT NULL, $DESTINATION_DETAILS TEXT NOT NULL, $DESTINATION_PLACE_ID TEXT NOT NULL, " +
                    "$DESTINATION_LAT REAL NOT NULL, $DESTINATION_LNG REAL NOT NULL, " +
                    "$DEPART_DATE TEXT NOT NULL, $RETURN_DATE TEXT NOT NULL, " +
                    "$TIMESTAMP INTEGER NOT NULL, $PRIORITY INTEGER NOT NULL, " +
                    "UNIQUE ($ORIGIN_PLACE_ID, $DESTINATION_PLACE_ID, $DEPART_DATE, $RETURN_DATE))"
            )
        }

        /**
         * Raising DATABASE_VERSION deletes every stored search before the table is rebuilt.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS $TABLE")
            onCreate(db)
        }
    }

    private companion object {
        const val DATABASE_NAME = "recent_searches.db"
        const val DATABASE_VERSION = 1
        const val TABLE = "searches"
        const val ORIGIN_NAME = "origin_name"
        const val ORIGIN_DETAILS = "origin_details"
        const val ORIGIN_PLACE_ID = "origin_place_id"
        const val ORIGIN_LAT = "origin_lat"
        const val ORIGIN_LNG = "origin_lng"
        const val DESTINATION_NAME = "destination_name"
        const val DESTINATION_DETAILS = "destination_details"
        const val DESTINATION_PLACE_ID = "destination_place_id"
        const val DESTINATION_LAT = "destination_lat"
        const val DESTINATION_LNG = "destination_lng"
        const val DEPART_DATE = "depart_date"
        const val RETURN_DATE = "return_date"
        const val TIMESTAMP = "timestamp"
        const val PRIORITY = "priority"
    }
}
