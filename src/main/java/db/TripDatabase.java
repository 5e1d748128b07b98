/*
 * Stores Trip objects in one SQLite table and reads them back, mapping each Trip field to one
 * column. The helper creates the table through onCreate on first open. insert writes every field
 * but the id, which SQLite assigns and which is then copied into the Trip. getTrip and getAllTrips
 * share readTrip to build a fresh Trip from each cursor row, and text turns absent strings into
 * empty ones.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import trips.Trip;

/**
 * The legacy local database of saved trips (My Trips without an account, trip reminders).
 */
public class TripDatabase extends SQLiteOpenHelper {

    /**
     * Renaming the file makes the helper open a new, empty database; rows in the old file are no
     * longer read.
     */
    public static final String DATABASE_NAME = "dalratro_trips.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, not onCreate, for a database file
     * created at a lower version.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE = "trips";

    private static final String ID = "_id";
    private static final String DEPART_CITY = "depart_city";
    private static final String DEPART_TIME = "depart_time";
    private static final String DEPART_OFFSET = "depart_offset";
    private static final String DEPART_NAME = "depart_name";
    private static final String DEPART_ID = "depart_id";
    private static final String ARRIVE_CITY = "arrive_city";
    private static final String ARRIVE_TIME = "arrive_time";
    private static final String ARRIVE_OFFSET = "arrive_offset";
    private static final String ARRIVE_NAME = "arrive_name";
    private static final String ARRIVE_ID = "arrive_id";
    private static final String CARRIER = "carrier";
    private static final String PRICE = "price";
    private static final String SEATS = "seats";
    private static final String TRANSFERS = "transfers";
    private static final String DURATION = "duration";
    private static final String CONFIRMATION_NUMBER = "confirmation_number";
    private static final String TIMESTAMP = "timestamp";
    private static final String TRIP_SOURCE = "trip_source";

    public TripDatabase(Context context) {
        // The null cursor factory selects the default cursors; nothing is opened until
        // getWritableDatabase or getReadableDatabase is first called.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when the file is first created; AUTOINCREMENT keeps new ids from reusing
        // those of deleted rows, and times are INTEGER while offsets, price, duration and
        // timestamp are REAL.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DEPART_CITY + " TEXT, " + DEPART_TIME + " INTEGER, " + DEPART_OFFSET + " REAL, "
                + DEPART_NAME + " TEXT, " + DEPART_ID + " TEXT, "
                + ARRIVE_CITY + " TEXT, " + ARRIVE_TIME + " INTEGER, " + ARRIVE_OFFSET + " REAL, "
                + ARRIVE_NAME + " TEXT, " + ARRIVE_ID + " TEXT, "
                + CARRIER + " TEXT, " + PRICE + " REAL, " + SEATS + " INTEGER, " + TRANSFERS + " INTEGER, "
                + DURATION + " REAL, " + CONFIRMATION_NUMBER + " TEXT, " + TIMESTAMP + " REAL, "
                + TRIP_SOURCE + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores the trip and returns its new row id (-1 on failure). */
    public long insert(Trip trip) {
        // ID is never put, so SQLite picks the row id; every other Trip field maps to exactly one
        // column.
        ContentValues values = new ContentValues();
        values.put(DEPART_CITY, trip.getDepartCity());
        values.put(DEPART_TIME, trip.getDepartTime());
        values.put(DEPART_OFFSET, trip.getDepartOffset());
        values.put(DEPART_NAME, trip.getDepartName());
        values.put(DEPART_ID, trip.getDepartId());
        values.put(ARRIVE_CITY, trip.getArriveCity());
        values.put(ARRIVE_TIME, trip.getArriveTime());
        values.put(ARRIVE_OFFSET, trip.getArriveOffset());
        values.put(ARRIVE_NAME, trip.getArriveName());
        values.put(ARRIVE_ID, trip.getArriveId());
        values.put(CARRIER, trip.getCarrier());
        values.put(PRICE, trip.getPrice());
        values.put(SEATS, trip.getSeats());
        values.put(TRANSFERS, trip.getTransfers());
        values.put(DURATION, trip.getDuration());
        values.put(CONFIRMATION_NUMBER, trip.getConfirmationNumber());
        values.put(TIMESTAMP, trip.getTimestamp());
        values.put(TRIP_SOURCE, trip.getTripSource());
        // SQLiteDatabase.insert reports an error by returning -1 instead of throwing.
        long id = getWritableDatabase().insert(TABLE, null, values);
        // Only a successful insert writes the id back, so on failure the Trip keeps whatever id it
        // had.
        if (id != -1L) {
            trip.setId(id);
        }
        return id;
    }

    /** The trip stored under that row id, or null. */
    public Trip getTrip(long id) {
        // The id is passed as a bound argument, and try-with-resources closes the cursor even when
        // readTrip throws.
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, ID + " = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            // With no matching row moveToFirst is false and the result is null; ID is the primary
            // key, so at most one row can match.
            return cursor.moveToFirst() ? readTrip(cursor) : null;
        }
    }

    /** Every stored trip, in the order they were saved. */
    public List<Trip> getAllTrips() {
        List<Trip> trips = new ArrayList<>();
        // Sorting by ID gives save order because AUTOINCREMENT ids only grow; with no rows the
        // list comes back empty, not null.
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, ID + " ASC")) {
            while (cursor.moveToNext()) {
                trips.add(readTrip(cursor));
            }
        }
        return trips;
    }

    /**
     * Each column is found by name, so column order in the table does not matter;
     * getColumnIndexOrThrow throws IllegalArgumentException if a column is missing.
     */
    private static Trip readTrip(Cursor cursor) {
        Trip trip = new Trip();
        trip.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
        trip.setDepartCity(text(cursor, DEPART_CITY));
        trip.setDepartTime(cursor.getLong(cursor.getColumnIndexOrThrow(DEPART_TIME)));
        trip.setDepartOffset(cursor.getDouble(cursor.getColumnIndexOrThrow(DEPART_OFFSET)));
        trip.setDepartName(text(cursor, DEPART_NAME));
        trip.setDepartId(text(cursor, DEPART_ID));
        trip.setArriveCity(text(cursor, ARRIVE_CITY));
        trip.setArriveTime(cursor.getLong(cursor.getColumnIndexOrThrow(ARRIVE_TIME)));
        trip.setArriveOffset(cursor.getDouble(cursor.getColumnIndexOrThrow(ARRIVE_OFFSET)));
        trip.setArriveName(text(cursor, ARRIVE_NAME));
        trip.setArriveId(text(cursor, ARRIVE_ID));
        trip.setCarrier(text(cursor, CARRIER));
        trip.setPrice(cursor.getDouble(cursor.getColumnIndexOrThrow(PRICE)));
        trip.setSeats(cursor.getInt(cursor.getColumnIndexOrThrow(SEATS)));
        trip.setTransfers(cursor.getInt(cursor.getColumnIndexOrThrow(TRANSFERS)));
        trip.setDuration(cursor.getDouble(cursor.getColumnIndexOrThrow(DURATION)));
        trip.setConfirmationNumber(text(cursor, CONFIRMATION_NUMBER));
        trip.setTimestamp(cursor.getDouble(cursor.getColumnIndexOrThrow(TIMESTAMP)));
        trip.setTripSource(cursor.getInt(cursor.getColumnIndexOrThrow(TRIP_SOURCE)));
        return trip;
    }

    /**
     * Turns a NULL text column into an empty string, so readers never see null text fields but
     * cannot tell NULL from a stored empty string.
     */
    private static String text(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        return value != null ? value : "";
    }
}
