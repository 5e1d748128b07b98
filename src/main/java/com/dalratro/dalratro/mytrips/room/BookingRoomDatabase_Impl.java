package com.dalratro.dalratro.mytrips.room;

import androidx.room.p_2;
import androidx.room.r0_2;
import androidx.room.t0_2;
import androidx.room.w_2;

import e1.g_2;

import dao.BookingDao;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class BookingRoomDatabase_Impl extends BookingRoomDatabase {
  private volatile BookingDao _bookingDao;

  @Override
  protected f1.c_2 h(p_2 configuration) {
    final t0_2 _openCallback = new t0_2(configuration, new t0_2.a_2(1) {
      @Override
      public void a(f1.b_2 _db) {
        // This schema must match the column map in g() below, or validation reports a mismatch.
        // Only bookingConfirmationResponse may be null.
        _db.t("CREATE TABLE IF NOT EXISTS `Booking` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `confirmationNumber` TEXT NOT NULL, `dateTimeBookedUTC` INTEGER NOT NULL, `ticketDelivery` INTEGER NOT NULL, `departDateTimeUTC` INTEGER NOT NULL, `departTimeZoneOffset` REAL NOT NULL, `departCityname` TEXT NOT NULL, `arriveCityname` TEXT NOT NULL, `tripID` TEXT NOT NULL, `tripLinkResponse` TEXT NOT NULL, `bookingConfirmationResponse` TEXT)");
        _db.t("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This identity hash is the same literal passed at the end of the callback. Schema changes
        // must keep both in step.
        _db.t("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9b01f78811fa8548f72d3206784ae084')");
      }

      @Override
      public void b(f1.b_2 _db) {
        // The Booking table is dropped first, then each callback in h receives the database.
        _db.t("DROP TABLE IF EXISTS `Booking`");
        if (h != null) {
          for (int _i = 0, _size = h.size(); _i < _size; _i++) {
            h.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void c(f1.b_2 _db) {
        if (h != null) {
          for (int _i = 0, _size = h.size(); _i < _size; _i++) {
            h.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(f1.b_2 _db) {
        BookingRoomDatabase_Impl.this.a = _db;
        u(_db);
        if (h != null) {
          for (int _i = 0, _size = h.size(); _i < _size; _i++) {
            h.get(_i).c(_db);
          }
        }
      }

      @Override
      public void e(f1.b_2 _db) {
      }

      @Override
      public void f(f1.b_2 _db) {
        e1.c_2.a(_db);
      }

      @Override
      protected t0_2.b_2 g(f1.b_2 _db) {
        // The capacity of 11 matches the eleven columns. Each boolean mirrors NOT NULL in the
        // CREATE statement, and only id carries 1 as the fourth argument, matching its PRIMARY
        // KEY.
        final HashMap<String, g_2.a_2> _columnsBooking = new HashMap<String, g_2.a_2>(11);
        _columnsBooking.put("id", new g_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsBooking.put("confirmationNumber", new g_2.a_2("confirmationNumber", "TEXT", true, 0, null, 1));
        _columnsBooking.put("dateTimeBookedUTC", new g_2.a_2("dateTimeBookedUTC", "INTEGER", true, 0, null, 1));
        _columnsBooking.put("ticketDelivery", new g_2.a_2("ticketDelivery", "INTEGER", true, 0, null, 1));
        _columnsBooking.put("departDateTimeUTC", new g_2.a_2("departDateTimeUTC", "INTEGER", true, 0, null, 1));
        _columnsBooking.put("departTimeZoneOffset", new g_2.a_2("departTimeZoneOffset", "REAL", true, 0, null, 1));
        _columnsBooking.put("departCityname", new g_2.a_2("departCityname", "TEXT", true, 0, null, 1));
        _columnsBooking.put("arriveCityname", new g_2.a_2("arriveCityname", "TEXT", true, 0, null, 1));
        _columnsBooking.put("tripID", new g_2.a_2("tripID", "TEXT", true, 0, null, 1));
        _columnsBooking.put("tripLinkResponse", new g_2.a_2("tripLinkResponse", "TEXT", true, 0, null, 1));
        _columnsBooking.put("bookingConfirmationResponse", new g_2.a_2("bookingConfirmationResponse", "TEXT", false, 0, null, 1));
        final HashSet<g_2.b_2> _foreignKeysBooking = new HashSet<g_2.b_2>(0);
        final HashSet<g_2.d_2> _indicesBooking = new HashSet<g_2.d_2>(0);
        final g_2 _infoBooking = new g_2("Booking", _columnsBooking, _foreignKeysBooking, _indicesBooking);
        final g_2 _existingBooking = g_2.a(_db, "Booking");
        // A mismatch is returned as a false result with the expected and found text, not thrown
        // here.
        if (! _infoBooking.equals(_existingBooking)) {
          return new t0_2.b_2(false, "Booking(com.dalratro.dalratro.mytrips.room.Booking).\n"
                  + " Expected:\n" + _infoBooking + "\n"
                  + " Found:\n" + _existingBooking);
        }
        return new t0_2.b_2(true, null);
      }
    }, "9b01f78811fa8548f72d3206784ae084", "d56f75e921c63e76c03cd53c754d0c6e");
    final f1.c_2.b_2 _sqliteConfig = f1.c_2.b_2.a(configuration.b).c(configuration.c).b(_openCallback).a();
    final f1.c_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected w_2 g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new w_2(this, _shadowTablesMap, _viewTables, "Booking");
  }

  @Override
  public BookingDao bookingDao() {
    // Double-checked locking on the volatile field gives one BookingDaoImpl per database instance.
    if (_bookingDao != null) {
      return _bookingDao;
    } else {
      synchronized(this) {
        if(_bookingDao == null) {
          _bookingDao = new com.dalratro.dalratro.mytrips.room.BookingDaoImpl(this);
        }
        return _bookingDao;
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> o() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The required converters are keyed by the DAO class.
    _typeConvertersMap.put(BookingDao.class, com.dalratro.dalratro.mytrips.room.BookingDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
