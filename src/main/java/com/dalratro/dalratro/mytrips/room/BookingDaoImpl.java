/*
 * Stores TripRecord rows in the Booking table and reads them back through Room. The constructor
 * builds one insertion adapter over the given RoomDatabase. insert runs that adapter inside a
 * transaction and returns the new row id. getTripRecord runs a two-argument SELECT and maps the
 * first row back into a TripRecord, reading the columns the insert wrote. Both methods first
 * assert they are not inside a suspending transaction, and both release their database resources
 * in finally blocks.
 */
package com.dalratro.dalratro.mytrips.room;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import booking.TripRecord;

import dao.BookingDao;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BookingDaoImpl implements BookingDao {
  private final RoomDatabase __db;

  // Holds the INSERT for TripRecord. It is built once in the constructor and reused by every
  // insert call on this DAO.
  private final EntityInsertionAdapter<TripRecord> __insertionAdapterOfTripRecord;

  public BookingDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTripRecord = new EntityInsertionAdapter<TripRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) binds an id of 0 as NULL, which leaves the key to the table's own rules;
        // any other id is stored as given. With OR ABORT, a constraint clash stops the statement
        // with an exception instead of replacing the existing row.
        return "INSERT OR ABORT INTO `Booking` (`id`,`confirmationNumber`,`dateTimeBookedUTC`,`ticketDelivery`,`departDateTimeUTC`,`departTimeZoneOffset`,`departCityname`,`arriveCityname`,`tripID`,`tripLinkResponse`,`bookingConfirmationResponse`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TripRecord value) {
        // Placeholders are 1-based and follow the column list of the query. getPurchaseDate fills
        // dateTimeBookedUTC, getStartDatetime fills departDateTimeUTC, getStartTimezoneOffset
        // fills departTimeZoneOffset, getRawLivelinkResponse fills tripLinkResponse and
        // getRawFormSubmission fills bookingConfirmationResponse.
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getConfirmationNumber());
        stmt.bindLong(3, value.getPurchaseDate());
        stmt.bindLong(4, value.getTicketDelivery());
        stmt.bindLong(5, value.getStartDatetime());
        stmt.bindDouble(6, value.getStartTimezoneOffset());
        stmt.bindString(7, value.getStartCityName());
        stmt.bindString(8, value.getEndCityName());
        stmt.bindString(9, value.getTripId());
        stmt.bindString(10, value.getRawLivelinkResponse());
        // A TripRecord without a form submission stores SQL NULL in bookingConfirmationResponse.
        if (value.getRawFormSubmission() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getRawFormSubmission());
        }
      }
    };
  }

  @Override
  public long insert(final TripRecord tripRecord) {
    // Room throws here when the calling thread is inside a suspending (coroutine) transaction,
    // because this call blocks.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId gives the rowid of the new row. If the INSERT throws,
      // setTransactionSuccessful is skipped, and endTransaction in the finally block rolls the
      // write back.
      final long _result = __insertionAdapterOfTripRecord.insertAndReturnId(tripRecord);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public TripRecord getTripRecord(final long id, final String confirmationNumber) {
    // A row must match both the id and the confirmation number; LIMIT 1 keeps only the first
    // match.
    final String _sql = "SELECT * FROM Booking WHERE id = ? AND confirmationNumber = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    // A null confirmation number binds NULL. In SQL, NULL = NULL is not true, so no row matches
    // and the method returns null.
    if (confirmationNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, confirmationNumber);
    }
    __db.assertNotSuspendingTransaction();
    // The cursor is used directly, without an in-memory copy and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indices are looked up by name once. A missing column throws
      // IllegalArgumentException before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfConfirmationNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmationNumber");
      final int _cursorIndexOfPurchaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTimeBookedUTC");
      final int _cursorIndexOfTicketDelivery = CursorUtil.getColumnIndexOrThrow(_cursor, "ticketDelivery");
      final int _cursorIndexOfStartDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "departDateTimeUTC");
      final int _cursorIndexOfStartTimezoneOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "departTimeZoneOffset");
      final int _cursorIndexOfStartCityName = CursorUtil.getColumnIndexOrThrow(_cursor, "departCityname");
      final int _cursorIndexOfEndCityName = CursorUtil.getColumnIndexOrThrow(_cursor, "arriveCityname");
      final int _cursorIndexOfTripId = CursorUtil.getColumnIndexOrThrow(_cursor, "tripID");
      final int _cursorIndexOfRawLivelinkResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "tripLinkResponse");
      final int _cursorIndexOfRawFormSubmission = CursorUtil.getColumnIndexOrThrow(_cursor, "bookingConfirmationResponse");
      final TripRecord _result;
      // No matching row gives null. Numeric columns are read as they are, while text columns map
      // SQL NULL to null.
      if (_cursor.moveToFirst()) {
        final long _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpConfirmationNumber = _cursor.isNull(_cursorIndexOfConfirmationNumber) ? null : _cursor.getString(_cursorIndexOfConfirmationNumber);
        final long _tmpPurchaseDate = _cursor.getLong(_cursorIndexOfPurchaseDate);
        final int _tmpTicketDelivery = _cursor.getInt(_cursorIndexOfTicketDelivery);
        final long _tmpStartDatetime = _cursor.getLong(_cursorIndexOfStartDatetime);
        final double _tmpStartTimezoneOffset = _cursor.getDouble(_cursorIndexOfStartTimezoneOffset);
        final String _tmpStartCityName = _cursor.isNull(_cursorIndexOfStartCityName) ? null : _cursor.getString(_cursorIndexOfStartCityName);
        final String _tmpEndCityName = _cursor.isNull(_cursorIndexOfEndCityName) ? null : _cursor.getString(_cursorIndexOfEndCityName);
        final String _tmpTripId = _cursor.isNull(_cursorIndexOfTripId) ? null : _cursor.getString(_cursorIndexOfTripId);
        final String _tmpRawLivelinkResponse = _cursor.isNull(_cursorIndexOfRawLivelinkResponse) ? null : _cursor.getString(_cursorIndexOfRawLivelinkResponse);
        final String _tmpRawFormSubmission = _cursor.isNull(_cursorIndexOfRawFormSubmission) ? null : _cursor.getString(_cursorIndexOfRawFormSubmission);
        // The constructor arguments follow the same column order that insert binds, so a stored
        // record reads back field for field.
        _result = new TripRecord(_tmpId, _tmpConfirmationNumber, _tmpPurchaseDate, _tmpTicketDelivery, _tmpStartDatetime, _tmpStartTimezoneOffset, _tmpStartCityName, _tmpEndCityName, _tmpTripId, _tmpRawLivelinkResponse, _tmpRawFormSubmission);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released. Release returns the RoomSQLiteQuery to
      // Room's shared pool, so it must not be touched afterwards.
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed, since every column maps to a long, int, double or String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
