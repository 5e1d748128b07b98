/*
 * Builds the SQLite-backed Room database holding a single Booking table and hands out its one
 * BookingDao. createOpenHelper supplies the schema steps Room runs when opening: create the tables
 * and record the identity hash on first use, check the live table against the expected shape on
 * open, and drop tables on destructive migration. onOpen stores the database and starts the
 * invalidation tracker, which watches Booking for changes, before user callbacks run.
 * clearAllTables empties Booking off the main thread.
 */
package com.dalratro.dalratro.mytrips.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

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
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1; the first hash passed below must equal the one createAllTables writes into
    // room_master_table.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column names, types and nullability here must match onValidateSchema exactly;
        // bookingConfirmationResponse is the only nullable column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Booking` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `confirmationNumber` TEXT NOT NULL, `dateTimeBookedUTC` INTEGER NOT NULL, `ticketDelivery` INTEGER NOT NULL, `departDateTimeUTC` INTEGER NOT NULL, `departTimeZoneOffset` REAL NOT NULL, `departCityname` TEXT NOT NULL, `arriveCityname` TEXT NOT NULL, `tripID` TEXT NOT NULL, `tripLinkResponse` TEXT NOT NULL, `bookingConfirmationResponse` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9b01f78811fa8548f72d3206784ae084')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Booking`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            // Lets registered callbacks react after the Booking table has been dropped.
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Set before tracker setup and user callbacks, so the database field is ready when they
        // run.
        BookingRoomDatabase_Impl.this.mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text sync triggers before migration steps alter tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsBooking = new HashMap<String, TableInfo.Column>(11);
        // Column arguments include the name, type, not-null flag, primary-key position (0 for
        // none) and default value; id is the only key column, at position 1.
        _columnsBooking.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsBooking.put("confirmationNumber", new TableInfo.Column("confirmationNumber", "TEXT", true, 0, null, 1));
        _columnsBooking.put("dateTimeBookedUTC", new TableInfo.Column("dateTimeBookedUTC", "INTEGER", true, 0, null, 1));
        _columnsBooking.put("ticketDelivery", new TableInfo.Column("ticketDelivery", "INTEGER", true, 0, null, 1));
        _columnsBooking.put("departDateTimeUTC", new TableInfo.Column("departDateTimeUTC", "INTEGER", true, 0, null, 1));
        _columnsBooking.put("departTimeZoneOffset", new TableInfo.Column("departTimeZoneOffset", "REAL", true, 0, null, 1));
        _columnsBooking.put("departCityname", new TableInfo.Column("departCityname", "TEXT", true, 0, null, 1));
        _columnsBooking.put("arriveCityname", new TableInfo.Column("arriveCityname", "TEXT", true, 0, null, 1));
        _columnsBooking.put("tripID", new TableInfo.Column("tripID", "TEXT", true, 0, null, 1));
        _columnsBooking.put("tripLinkResponse", new TableInfo.Column("tripLinkResponse", "TEXT", true, 0, null, 1));
        _columnsBooking.put("bookingConfirmationResponse", new TableInfo.Column("bookingConfirmationResponse", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBooking = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBooking = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBooking = new TableInfo("Booking", _columnsBooking, _foreignKeysBooking, _indicesBooking);
        final TableInfo _existingBooking = TableInfo.read(_db, "Booking");
        // Any difference in columns, keys or indices fails validation, with both the expected and
        // found shapes in the message.
        if (! _infoBooking.equals(_existingBooking)) {
          return new RoomOpenHelper.ValidationResult(false, "Booking(com.dalratro.dalratro.mytrips.room.Booking).\n"
                  + " Expected:\n" + _infoBooking + "\n"
                  + " Found:\n" + _existingBooking);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "9b01f78811fa8548f72d3206784ae084", "d56f75e921c63e76c03cd53c754d0c6e");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Guards against running this blocking work on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Booking`");
      super.setTransactionSuccessful();
    } finally {
      // The transaction ends in finally, so a failed delete rolls back, because
      // setTransactionSuccessful was never reached.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer one is still open;
      // the checkpoint before it moves write-ahead log pages into the main file.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the Booking table is observed; there are no shadow or view tables.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Booking");
  }

  @Override
  public BookingDao bookingDao() {
    // Double-checked lazy creation: the volatile field allows lock-free reads, and the lock
    // ensures only one BookingDaoImpl is built.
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
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Ties the DAO to the type converters its implementation requires.
    _typeConvertersMap.put(BookingDao.class, com.dalratro.dalratro.mytrips.room.BookingDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
