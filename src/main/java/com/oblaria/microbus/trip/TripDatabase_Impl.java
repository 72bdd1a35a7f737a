/*
 * Defines the Room database that stores trips, trip and passenger payments, passenger top-ups and
 * accounts, driver withdrawals and claimable balances, routes and vehicle keys in SQLite, at
 * schema version 10. The open helper built in createOpenHelper creates the eleven tables on a
 * fresh file, drops them on a destructive migration, and checks every table against an expected
 * TableInfo after migrations. When the database opens, foreign keys are switched on and the
 * invalidation tracker is started, so queries that observe these tables hear about writes. Each
 * DAO accessor builds its implementation lazily, once per database instance, and shares this
 * database with it.
 */
package com.oblaria.microbus.trip;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unchecked and deprecation warnings are suppressed for the whole class, which covers the raw
 * callback lists and the older Room helper types used below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TripDatabase_Impl extends TripDatabase {
  // Cached DAO instances. They start null and are filled once by the matching accessor. They are
  // volatile so a thread that sees a non-null value also sees a fully built DAO without taking the
  // lock.
  private volatile TripDao _tripDao;

  // Filled once by passengerPaymentDao and then reused.
  private volatile PassengerPaymentDao _passengerPaymentDao;

  // Filled once by passengerTopupDao and then reused.
  private volatile PassengerTopupDao _passengerTopupDao;

  // Filled once by passengerAccountDao and then reused.
  private volatile PassengerAccountDao _passengerAccountDao;

  // Filled once by driverWithdrawalDao and then reused.
  private volatile DriverWithdrawalDao _driverWithdrawalDao;

  // Filled once by driverClaimableDao and then reused.
  private volatile DriverClaimableDao _driverClaimableDao;

  // Filled once by routeDao and then reused.
  private volatile RouteDao _routeDao;

  // Builds the SupportSQLiteOpenHelper that Room opens the file through. The schema work is
  // delegated to a RoomOpenHelper, which decides whether to create, migrate or only validate when
  // the file is first opened.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The delegate carries version 10. The two hash strings passed after it are compared by
    // RoomOpenHelper with the identity hash stored in room_master_table. If they differ, the
    // stored schema is treated as belonging to another definition and opening fails instead of
    // using mismatched tables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(10) {
      // Runs only on a file with no tables, or after dropAllTables during a destructive migration.
      // Every statement uses IF NOT EXISTS, so running it again over existing tables is harmless.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The DEFAULT 0 on bus_id and the DEFAULT '' on driver_phone must match the default
        // strings expected in onValidateSchema, or validation reports round_trips as mismatched.
        db.execSQL("CREATE TABLE IF NOT EXISTS `round_trips` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `route_id` INTEGER NOT NULL, `vehicle_id` INTEGER NOT NULL, `started_at_ms` INTEGER NOT NULL, `ended_at_ms` INTEGER, `day_bucket` TEXT NOT NULL, `day_number` INTEGER NOT NULL, `bus_id` INTEGER NOT NULL DEFAULT 0, `driver_phone` TEXT NOT NULL DEFAULT '')");
        // Non-unique index, so many trips may share one bus_id.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_round_trips_bus_id` ON `round_trips` (`bus_id`)");
        // Deleting a round_trips row also deletes every trip_payments row whose trip_id points at
        // it. The cascade works only on connections where onOpen has turned foreign keys on.
        // phone_last4, synced_at and sync_rejected_reason may be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `trip_payments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `trip_id` INTEGER NOT NULL, `timestamp_ms` INTEGER NOT NULL, `wallet_hex` TEXT NOT NULL, `fare` INTEGER NOT NULL, `route_id` INTEGER NOT NULL, `packet_b64` TEXT NOT NULL, `synced_at` INTEGER, `sync_rejected_reason` TEXT, `bus_id` INTEGER NOT NULL DEFAULT 0, `phone_last4` TEXT, FOREIGN KEY(`trip_id`) REFERENCES `round_trips`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Index on the foreign key column, so cascade deletes and per-trip lookups avoid scanning
        // the whole table.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_trip_payments_trip_id` ON `trip_payments` (`trip_id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_trip_payments_synced_at` ON `trip_payments` (`synced_at`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_trip_payments_bus_id` ON `trip_payments` (`bus_id`)");
        // passenger_payments has no foreign key. Its route_id and vehicle_id are plain integers,
        // and packet_b64 may be NULL here, unlike the same column in trip_payments.
        db.execSQL("CREATE TABLE IF NOT EXISTS `passenger_payments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `phone` TEXT NOT NULL, `timestamp_ms` INTEGER NOT NULL, `ts_seconds` INTEGER NOT NULL, `amount` INTEGER NOT NULL, `route_id` INTEGER NOT NULL, `vehicle_id` INTEGER NOT NULL, `status` TEXT NOT NULL, `packet_b64` TEXT, `synced_at` INTEGER, `sync_rejected_reason` TEXT, `server_status` TEXT)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_passenger_payments_phone` ON `passenger_payments` (`phone`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_passenger_payments_timestamp_ms` ON `passenger_payments` (`timestamp_ms`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_passenger_payments_synced_at` ON `passenger_payments` (`synced_at`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_passenger_payments_status` ON `passenger_payments` (`status`)");
        // server_id is NOT NULL with no default, so every top-up row must carry it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `passenger_topups` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `phone` TEXT NOT NULL, `server_id` INTEGER NOT NULL, `amount` INTEGER NOT NULL, `created_at_ms` INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_passenger_topups_phone` ON `passenger_topups` (`phone`)");
        // Unique over the pair server_id and phone. Inserting the pair 7 and the same phone twice
        // breaks the constraint on the second insert, while the same server_id with a different
        // phone is accepted.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_passenger_topups_server_id_phone` ON `passenger_topups` (`server_id`, `phone`)");
        // The primary key is phone alone, so this table holds at most one account row per phone.
        db.execSQL("CREATE TABLE IF NOT EXISTS `passenger_account` (`phone` TEXT NOT NULL, `server_available` INTEGER NOT NULL, `adopted_at_ms` INTEGER NOT NULL, PRIMARY KEY(`phone`))");
        // Unlike the earlier tables, id has no AUTOINCREMENT. The caller supplies it, and a second
        // row with an existing id conflicts.
        db.execSQL("CREATE TABLE IF NOT EXISTS `driver_withdrawals` (`id` INTEGER NOT NULL, `bus_id` INTEGER NOT NULL, `total_amount` INTEGER NOT NULL, `fare_count` INTEGER NOT NULL, `status` TEXT NOT NULL, `requested_at` INTEGER NOT NULL, `decided_at` INTEGER, `decided_by` TEXT, `decision_note` TEXT, `last_seen_at_ms` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_driver_withdrawals_bus_id` ON `driver_withdrawals` (`bus_id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_driver_withdrawals_status` ON `driver_withdrawals` (`status`)");
        // Holds only withdrawal ids. The primary key keeps each id from appearing more than once.
        db.execSQL("CREATE TABLE IF NOT EXISTS `driver_withdrawal_acks` (`withdrawal_id` INTEGER NOT NULL, PRIMARY KEY(`withdrawal_id`))");
        // Keyed by bus_id, so each bus has at most one stored intent at a time.
        db.execSQL("CREATE TABLE IF NOT EXISTS `driver_withdrawal_intents` (`bus_id` INTEGER NOT NULL, `client_request_id` TEXT NOT NULL, `created_at_ms` INTEGER NOT NULL, PRIMARY KEY(`bus_id`))");
        // One row per bus. route_id and fare_amount may be NULL, while the counts and
        // last_seen_at_ms may not.
        db.execSQL("CREATE TABLE IF NOT EXISTS `driver_claimable` (`bus_id` INTEGER NOT NULL, `total_claimable` INTEGER NOT NULL, `claimable_count` INTEGER NOT NULL, `route_id` INTEGER, `fare_amount` INTEGER, `last_seen_at_ms` INTEGER NOT NULL, PRIMARY KEY(`bus_id`))");
        // routes.id is supplied by the caller rather than generated. deleted defaults to 0, so
        // inserts that omit it store 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS `routes` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `fare_amount` INTEGER, `deleted` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))");
        // Composite primary key in the order route_id, vehicle_id. One key string is allowed per
        // pair, and the same vehicle_id may repeat under different routes.
        db.execSQL("CREATE TABLE IF NOT EXISTS `vehicle_keys` (`route_id` INTEGER NOT NULL, `vehicle_id` INTEGER NOT NULL, `bus_key_hex` TEXT NOT NULL, PRIMARY KEY(`route_id`, `vehicle_id`))");
        // Room's bookkeeping table, read back on later opens to compare the stored identity hash.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Writes the identity hash that must equal the first hash handed to RoomOpenHelper. INSERT
        // OR REPLACE keeps it to the single fixed row, even after a recreate.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cfec4bd870a8046dd62f7afa6e31cafa')");
      }

      // Used only for destructive recreation: every table is dropped, then callbacks are told, and
      // RoomOpenHelper then calls createAllTables.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `round_trips`");
        db.execSQL("DROP TABLE IF EXISTS `trip_payments`");
        db.execSQL("DROP TABLE IF EXISTS `passenger_payments`");
        db.execSQL("DROP TABLE IF EXISTS `passenger_topups`");
        db.execSQL("DROP TABLE IF EXISTS `passenger_account`");
        db.execSQL("DROP TABLE IF EXISTS `driver_withdrawals`");
        db.execSQL("DROP TABLE IF EXISTS `driver_withdrawal_acks`");
        db.execSQL("DROP TABLE IF EXISTS `driver_withdrawal_intents`");
        db.execSQL("DROP TABLE IF EXISTS `driver_claimable`");
        db.execSQL("DROP TABLE IF EXISTS `routes`");
        db.execSQL("DROP TABLE IF EXISTS `vehicle_keys`");
        // The callback list is read into a local before the null check, so the loop uses the list
        // that was checked.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs once, after createAllTables on a new file. Only the registered callbacks are
      // notified; no extra SQL runs here.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Runs on every open, after creation or migration has finished.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The open connection is stored before the tracker setup and the callbacks, so both see
        // the live database.
        mDatabase = db;
        // SQLite leaves foreign key enforcement off on each new connection. Without this, deleting
        // a trip would leave its trip_payments rows behind.
        db.execSQL("PRAGMA foreign_keys = ON");
        // Installs the change tracking that createInvalidationTracker set up over the eleven
        // tables. It must follow mDatabase being set.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Called before migrations run, so full-text-search sync triggers that Room manages are
      // removed before any migration step touches the tables.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing needs restoring once migrations and validation are done.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Compares each table as it exists on disk with the shape this class expects, one table at a
      // time, in creation order. The first mismatch returns a failed result whose message names
      // the table, its entity class and both descriptions. RoomOpenHelper reports that failure
      // instead of opening the database. A result of true is returned only when all eleven tables
      // match.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // The initial capacity of 9 equals the number of round_trips columns.
        final HashMap<String, TableInfo.Column> _columnsRoundTrips = new HashMap<String, TableInfo.Column>(9);
        // The fourth argument is the column's position in the primary key: 1 for id, 0 for every
        // non-key column.
        _columnsRoundTrips.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoundTrips.put("route_id", new TableInfo.Column("route_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoundTrips.put("vehicle_id", new TableInfo.Column("vehicle_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoundTrips.put("started_at_ms", new TableInfo.Column("started_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoundTrips.put("ended_at_ms", new TableInfo.Column("ended_at_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoundTrips.put("day_bucket", new TableInfo.Column("day_bucket", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoundTrips.put("day_number", new TableInfo.Column("day_number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default is given as the SQL text "0", which must match the DEFAULT clause in
        // createAllTables exactly.
        _columnsRoundTrips.put("bus_id", new TableInfo.Column("bus_id", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        // The empty-string default is written as the SQL literal '' with its quotes.
        _columnsRoundTrips.put("driver_phone", new TableInfo.Column("driver_phone", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        // Empty set, because round_trips declares no foreign keys. A key found on disk would still
        // make the comparison fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysRoundTrips = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRoundTrips = new HashSet<TableInfo.Index>(1);
        // The index is described by name, uniqueness, columns and sort orders. A renamed or
        // missing index on disk fails validation just as a column change does.
        _indicesRoundTrips.add(new TableInfo.Index("index_round_trips_bus_id", false, Arrays.asList("bus_id"), Arrays.asList("ASC")));
        // Expected description, built only from the declarations above.
        final TableInfo _infoRoundTrips = new TableInfo("round_trips", _columnsRoundTrips, _foreignKeysRoundTrips, _indicesRoundTrips);
        // Reads the actual columns, foreign keys and indexes of round_trips from the open
        // database.
        final TableInfo _existingRoundTrips = TableInfo.read(db, "round_trips");
        // If round_trips on disk lacks bus_id, the two descriptions differ and validation stops
        // here, without checking the later tables.
        if (!_infoRoundTrips.equals(_existingRoundTrips)) {
          return new RoomOpenHelper.ValidationResult(false, "round_trips(com.oblaria.microbus.trip.TripEntity).\n"
                  + " Expected:\n" + _infoRoundTrips + "\n"
                  + " Found:\n" + _existingRoundTrips);
        }
        // Eleven columns, matching the trip_payments CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsTripPayments = new HashMap<String, TableInfo.Column>(11);
        _columnsTripPayments.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripPayments.put("trip_id", new TableInfo.Column("trip_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripPayments.put("timestamp_ms", new TableInfo.Column("timestamp_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripPayments.put("wallet_hex", new TableInfo.Column("wallet_hex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripPayments.put("fare", new TableInfo.Column("fare", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripPayments.put("route_id", new TableInfo.Column("route_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripPayments.put("packet_b64", new TableInfo.Column("packet_b64", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripPayments.put("synced_at", new TableInfo.Column("synced_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripPayments.put("sync_rejected_reason", new TableInfo.Column("sync_rejected_reason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripPayments.put("bus_id", new TableInfo.Column("bus_id", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsTripPayments.put("phone_last4", new TableInfo.Column("phone_last4", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTripPayments = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are ordered as referenced table, on-delete action, on-update action, child
        // columns, then parent columns. They must mirror the FOREIGN KEY clause in
        // createAllTables.
        _foreignKeysTripPayments.add(new TableInfo.ForeignKey("round_trips", "CASCADE", "NO ACTION", Arrays.asList("trip_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesTripPayments = new HashSet<TableInfo.Index>(3);
        _indicesTripPayments.add(new TableInfo.Index("index_trip_payments_trip_id", false, Arrays.asList("trip_id"), Arrays.asList("ASC")));
        _indicesTripPayments.add(new TableInfo.Index("index_trip_payments_synced_at", false, Arrays.asList("synced_at"), Arrays.asList("ASC")));
        _indicesTripPayments.add(new TableInfo.Index("index_trip_payments_bus_id", false, Arrays.asList("bus_id"), Arrays.asList("ASC")));
        final TableInfo _infoTripPayments = new TableInfo("trip_payments", _columnsTripPayments, _foreignKeysTripPayments, _indicesTripPayments);
        final TableInfo _existingTripPayments = TableInfo.read(db, "trip_payments");
        if (!_infoTripPayments.equals(_existingTripPayments)) {
          return new RoomOpenHelper.ValidationResult(false, "trip_payments(com.oblaria.microbus.trip.TripPaymentEntity).\n"
                  + " Expected:\n" + _infoTripPayments + "\n"
                  + " Found:\n" + _existingTripPayments);
        }
        // Twelve columns. packet_b64 is nullable here, so it is declared false for not-null.
        final HashMap<String, TableInfo.Column> _columnsPassengerPayments = new HashMap<String, TableInfo.Column>(12);
        _columnsPassengerPayments.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPassengerPayments.put("phone", new TableInfo.Column("phone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPassengerPayments.put("timestamp_ms", new TableInfo.Column("timestamp_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPassengerPayments.put("ts_seconds", new TableInfo.Column("ts_seconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPassengerPayments.put("amount", new TableInfo.Column("amount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPassengerPayments.put("route_id", new TableInfo.Column("route_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPassengerPayments.put("vehicle_id", new TableInfo.Column("vehicle_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPassengerPayments.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPassengerPayments.put("packet_b64", new TableInfo.Column("packet_b64", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPassengerPayments.put("synced_at", new TableInfo.Column("synced_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPassengerPayments.put("sync_rejected_reason", new TableInfo.Column("sync_rejected_reason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPassengerPayments.put("server_status", new TableInfo.Column("server_status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPassengerPayments = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPassengerPayments = new HashSet<TableInfo.Index>(4);
        _indicesPassengerPayments.add(new TableInfo.Index("index_passenger_payments_phone", false, Arrays.asList("phone"), Arrays.asList("ASC")));
        _indicesPassengerPayments.add(new TableInfo.Index("index_passenger_payments_timestamp_ms", false, Arrays.asList("timestamp_ms"), Arrays.asList("ASC")));
        _indicesPassengerPayments.add(new TableInfo.Index("index_passenger_payments_synced_at", false, Arrays.asList("synced_at"), Arrays.asList("ASC")));
        _indicesPassengerPayments.add(new TableInfo.Index("index_passenger_payments_status", false, Arrays.asList("status"), Arrays.asList("ASC")));
        final TableInfo _infoPassengerPayments = new TableInfo("passenger_payments", _columnsPassengerPayments, _foreignKeysPassengerPayments, _indicesPassengerPayments);
        final TableInfo _existingPassengerPayments = TableInfo.read(db, "passenger_payments");
        if (!_infoPassengerPayments.equals(_existingPassengerPayments)) {
          return new RoomOpenHelper.ValidationResult(false, "passenger_payments(com.oblaria.microbus.trip.PassengerPaymentEntity).\n"
                  + " Expected:\n" + _infoPassengerPayments + "\n"
                  + " Found:\n" + _existingPassengerPayments);
        }
        // id is the key. server_id and phone also feed the unique index declared just below.
        final HashMap<String, TableInfo.Column> _columnsPassengerTopups = new HashMap<String, TableInfo.Column>(5);
        _columnsPassengerTopups.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPassengerTopups.put("phone", new TableInfo.Column("phone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPassengerTopups.put("server_id", new TableInfo.Column("server_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPassengerTopups.put("amount", new TableInfo.Column("amount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPassengerTopups.put("created_at_ms", new TableInfo.Column("created_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPassengerTopups = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPassengerTopups = new HashSet<TableInfo.Index>(2);
        _indicesPassengerTopups.add(new TableInfo.Index("index_passenger_topups_phone", false, Arrays.asList("phone"), Arrays.asList("ASC")));
        // true marks the index as unique, with the columns in the order server_id, phone. Swapping
        // that order would no longer match the index on disk.
        _indicesPassengerTopups.add(new TableInfo.Index("index_passenger_topups_server_id_phone", true, Arrays.asList("server_id", "phone"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoPassengerTopups = new TableInfo("passenger_topups", _columnsPassengerTopups, _foreignKeysPassengerTopups, _indicesPassengerTopups);
        final TableInfo _existingPassengerTopups = TableInfo.read(db, "passenger_topups");
        if (!_infoPassengerTopups.equals(_existingPassengerTopups)) {
          return new RoomOpenHelper.ValidationResult(false, "passenger_topups(com.oblaria.microbus.trip.PassengerTopupEntity).\n"
                  + " Expected:\n" + _infoPassengerTopups + "\n"
                  + " Found:\n" + _existingPassengerTopups);
        }
        // phone holds primary key position 1, the only key column.
        final HashMap<String, TableInfo.Column> _columnsPassengerAccount = new HashMap<String, TableInfo.Column>(3);
        _columnsPassengerAccount.put("phone", new TableInfo.Column("phone", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPassengerAccount.put("server_available", new TableInfo.Column("server_available", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPassengerAccount.put("adopted_at_ms", new TableInfo.Column("adopted_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPassengerAccount = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPassengerAccount = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPassengerAccount = new TableInfo("passenger_account", _columnsPassengerAccount, _foreignKeysPassengerAccount, _indicesPassengerAccount);
        final TableInfo _existingPassengerAccount = TableInfo.read(db, "passenger_account");
        if (!_infoPassengerAccount.equals(_existingPassengerAccount)) {
          return new RoomOpenHelper.ValidationResult(false, "passenger_account(com.oblaria.microbus.trip.PassengerAccountEntity).\n"
                  + " Expected:\n" + _infoPassengerAccount + "\n"
                  + " Found:\n" + _existingPassengerAccount);
        }
        // Ten columns. decided_at, decided_by and decision_note are the only nullable ones.
        final HashMap<String, TableInfo.Column> _columnsDriverWithdrawals = new HashMap<String, TableInfo.Column>(10);
        _columnsDriverWithdrawals.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverWithdrawals.put("bus_id", new TableInfo.Column("bus_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverWithdrawals.put("total_amount", new TableInfo.Column("total_amount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverWithdrawals.put("fare_count", new TableInfo.Column("fare_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverWithdrawals.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverWithdrawals.put("requested_at", new TableInfo.Column("requested_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverWithdrawals.put("decided_at", new TableInfo.Column("decided_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverWithdrawals.put("decided_by", new TableInfo.Column("decided_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverWithdrawals.put("decision_note", new TableInfo.Column("decision_note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverWithdrawals.put("last_seen_at_ms", new TableInfo.Column("last_seen_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDriverWithdrawals = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDriverWithdrawals = new HashSet<TableInfo.Index>(2);
        _indicesDriverWithdrawals.add(new TableInfo.Index("index_driver_withdrawals_bus_id", false, Arrays.asList("bus_id"), Arrays.asList("ASC")));
        _indicesDriverWithdrawals.add(new TableInfo.Index("index_driver_withdrawals_status", false, Arrays.asList("status"), Arrays.asList("ASC")));
        final TableInfo _infoDriverWithdrawals = new TableInfo("driver_withdrawals", _columnsDriverWithdrawals, _foreignKeysDriverWithdrawals, _indicesDriverWithdrawals);
        final TableInfo _existingDriverWithdrawals = TableInfo.read(db, "driver_withdrawals");
        if (!_infoDriverWithdrawals.equals(_existingDriverWithdrawals)) {
          return new RoomOpenHelper.ValidationResult(false, "driver_withdrawals(com.oblaria.microbus.trip.DriverWithdrawalEntity).\n"
                  + " Expected:\n" + _infoDriverWithdrawals + "\n"
                  + " Found:\n" + _existingDriverWithdrawals);
        }
        // A single key column with no other data.
        final HashMap<String, TableInfo.Column> _columnsDriverWithdrawalAcks = new HashMap<String, TableInfo.Column>(1);
        _columnsDriverWithdrawalAcks.put("withdrawal_id", new TableInfo.Column("withdrawal_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDriverWithdrawalAcks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDriverWithdrawalAcks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDriverWithdrawalAcks = new TableInfo("driver_withdrawal_acks", _columnsDriverWithdrawalAcks, _foreignKeysDriverWithdrawalAcks, _indicesDriverWithdrawalAcks);
        final TableInfo _existingDriverWithdrawalAcks = TableInfo.read(db, "driver_withdrawal_acks");
        if (!_infoDriverWithdrawalAcks.equals(_existingDriverWithdrawalAcks)) {
          return new RoomOpenHelper.ValidationResult(false, "driver_withdrawal_acks(com.oblaria.microbus.trip.DriverWithdrawalAckEntity).\n"
                  + " Expected:\n" + _infoDriverWithdrawalAcks + "\n"
                  + " Found:\n" + _existingDriverWithdrawalAcks);
        }
        // bus_id is the key, so only one intent per bus is expected.
        final HashMap<String, TableInfo.Column> _columnsDriverWithdrawalIntents = new HashMap<String, TableInfo.Column>(3);
        _columnsDriverWithdrawalIntents.put("bus_id", new TableInfo.Column("bus_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverWithdrawalIntents.put("client_request_id", new TableInfo.Column("client_request_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverWithdrawalIntents.put("created_at_ms", new TableInfo.Column("created_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDriverWithdrawalIntents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDriverWithdrawalIntents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDriverWithdrawalIntents = new TableInfo("driver_withdrawal_intents", _columnsDriverWithdrawalIntents, _foreignKeysDriverWithdrawalIntents, _indicesDriverWithdrawalIntents);
        final TableInfo _existingDriverWithdrawalIntents = TableInfo.read(db, "driver_withdrawal_intents");
        if (!_infoDriverWithdrawalIntents.equals(_existingDriverWithdrawalIntents)) {
          return new RoomOpenHelper.ValidationResult(false, "driver_withdrawal_intents(com.oblaria.microbus.trip.DriverWithdrawalIntentEntity).\n"
                  + " Expected:\n" + _infoDriverWithdrawalIntents + "\n"
                  + " Found:\n" + _existingDriverWithdrawalIntents);
        }
        // Key is bus_id. route_id and fare_amount are nullable.
        final HashMap<String, TableInfo.Column> _columnsDriverClaimable = new HashMap<String, TableInfo.Column>(6);
        _columnsDriverClaimable.put("bus_id", new TableInfo.Column("bus_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverClaimable.put("total_claimable", new TableInfo.Column("total_claimable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverClaimable.put("claimable_count", new TableInfo.Column("claimable_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverClaimable.put("route_id", new TableInfo.Column("route_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverClaimable.put("fare_amount", new TableInfo.Column("fare_amount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverClaimable.put("last_seen_at_ms", new TableInfo.Column("last_seen_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDriverClaimable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDriverClaimable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDriverClaimable = new TableInfo("driver_claimable", _columnsDriverClaimable, _foreignKeysDriverClaimable, _indicesDriverClaimable);
        final TableInfo _existingDriverClaimable = TableInfo.read(db, "driver_claimable");
        if (!_infoDriverClaimable.equals(_existingDriverClaimable)) {
          return new RoomOpenHelper.ValidationResult(false, "driver_claimable(com.oblaria.microbus.trip.DriverClaimableEntity).\n"
                  + " Expected:\n" + _infoDriverClaimable + "\n"
                  + " Found:\n" + _existingDriverClaimable);
        }
        // Four columns, including the soft default on deleted.
        final HashMap<String, TableInfo.Column> _columnsRoutes = new HashMap<String, TableInfo.Column>(4);
        _columnsRoutes.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoutes.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoutes.put("fare_amount", new TableInfo.Column("fare_amount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Matches DEFAULT 0 on the deleted column.
        _columnsRoutes.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRoutes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRoutes = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRoutes = new TableInfo("routes", _columnsRoutes, _foreignKeysRoutes, _indicesRoutes);
        final TableInfo _existingRoutes = TableInfo.read(db, "routes");
        if (!_infoRoutes.equals(_existingRoutes)) {
          return new RoomOpenHelper.ValidationResult(false, "routes(com.oblaria.microbus.trip.RouteEntity).\n"
                  + " Expected:\n" + _infoRoutes + "\n"
                  + " Found:\n" + _existingRoutes);
        }
        // Composite key described through key positions rather than a separate index.
        final HashMap<String, TableInfo.Column> _columnsVehicleKeys = new HashMap<String, TableInfo.Column>(3);
        _columnsVehicleKeys.put("route_id", new TableInfo.Column("route_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // Position 2 places vehicle_id second in the key. Giving it 1 would describe a different
        // key order from the one on disk.
        _columnsVehicleKeys.put("vehicle_id", new TableInfo.Column("vehicle_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVehicleKeys.put("bus_key_hex", new TableInfo.Column("bus_key_hex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVehicleKeys = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVehicleKeys = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVehicleKeys = new TableInfo("vehicle_keys", _columnsVehicleKeys, _foreignKeysVehicleKeys, _indicesVehicleKeys);
        final TableInfo _existingVehicleKeys = TableInfo.read(db, "vehicle_keys");
        if (!_infoVehicleKeys.equals(_existingVehicleKeys)) {
          return new RoomOpenHelper.ValidationResult(false, "vehicle_keys(com.oblaria.microbus.trip.VehicleKeyEntity).\n"
                  + " Expected:\n" + _infoVehicleKeys + "\n"
                  + " Found:\n" + _existingVehicleKeys);
        }
        // Reached only when every table matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "cfec4bd870a8046dd62f7afa6e31cafa", "53aadc31dde4d75a2c73be2835c9ad92");
    // Wraps the RoomOpenHelper callback with the file name and context from the builder
    // configuration. A null name is passed through as given.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // The factory from the builder produces the actual helper. No database is opened yet; that
    // happens on the first getWritableDatabase or getReadableDatabase call.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Names every table whose writes should notify observers. Both maps are empty because no shadow
  // tables or views are declared.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The list must cover every table in createAllTables. A table left out would not trigger
    // refreshes of queries that read it.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "round_trips","trip_payments","passenger_payments","passenger_topups","passenger_account","driver_withdrawals","driver_withdrawal_acks","driver_withdrawal_intents","driver_claimable","routes","vehicle_keys");
  }

  // Empties every table inside one transaction, then compacts the file.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Room's own transaction is used so its invalidation bookkeeping sees the deletes.
      super.beginTransaction();
      // Foreign key checks are put off until commit, so deleting round_trips before trip_payments
      // does not fail partway. By commit both tables are empty and nothing is left unmatched.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      // Deleting trips also cascades to their payments. The later DELETE on trip_payments removes
      // any rows that remain.
      _db.execSQL("DELETE FROM `round_trips`");
      _db.execSQL("DELETE FROM `trip_payments`");
      _db.execSQL("DELETE FROM `passenger_payments`");
      _db.execSQL("DELETE FROM `passenger_topups`");
      _db.execSQL("DELETE FROM `passenger_account`");
      _db.execSQL("DELETE FROM `driver_withdrawals`");
      _db.execSQL("DELETE FROM `driver_withdrawal_acks`");
      _db.execSQL("DELETE FROM `driver_withdrawal_intents`");
      _db.execSQL("DELETE FROM `driver_claimable`");
      _db.execSQL("DELETE FROM `routes`");
      _db.execSQL("DELETE FROM `vehicle_keys`");
      // Marks success only if every DELETE ran. If one throws, this line is skipped and
      // endTransaction rolls back all the deletes.
      super.setTransactionSuccessful();
    } finally {
      // Runs on both success and failure, so the transaction is always closed.
      super.endTransaction();
      // A FULL checkpoint copies write-ahead-log pages into the main file before VACUUM. The
      // returned cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction. When the caller holds an outer transaction,
      // compaction is skipped and only the deletes happen.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the converter classes its implementation asks for, so Room can
  // check at build time that they were supplied.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // What each getRequiredConverters returns is decided by that DAO class. This map only collects
    // the results.
    _typeConvertersMap.put(TripDao.class, TripDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PassengerPaymentDao.class, PassengerPaymentDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PassengerTopupDao.class, PassengerTopupDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PassengerAccountDao.class, PassengerAccountDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DriverWithdrawalDao.class, DriverWithdrawalDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DriverClaimableDao.class, DriverClaimableDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(RouteDao.class, RouteDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration specs are needed, so the set is empty.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns an empty list. Upgrades to version 10 rely on migrations given to the database builder
  // or on destructive fallback, which goes through dropAllTables.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked lazy creation. The volatile read skips the lock once the DAO exists, and the
  // second check under the lock stops two threads that both saw null from each building one.
  @Override
  public TripDao tripDao() {
    // Fast path with no locking after the first call.
    if (_tripDao != null) {
      return _tripDao;
    } else {
      // Locks on the database itself. The other DAO accessors share this lock, so creating
      // different DAOs at the same time is serialized.
      synchronized(this) {
        // Re-checked because another thread may have created the DAO while this one waited for the
        // lock.
        if(_tripDao == null) {
          _tripDao = new TripDao_Impl(this);
        }
        return _tripDao;
      }
    }
  }

  // Same double-checked pattern as tripDao. The DAO is built with this database and reused
  // afterward.
  @Override
  public PassengerPaymentDao passengerPaymentDao() {
    if (_passengerPaymentDao != null) {
      return _passengerPaymentDao;
    } else {
      synchronized(this) {
        if(_passengerPaymentDao == null) {
          _passengerPaymentDao = new PassengerPaymentDao_Impl(this);
        }
        return _passengerPaymentDao;
      }
    }
  }

  // Same lazy, single-instance creation, guarded by the shared database lock.
  @Override
  public PassengerTopupDao passengerTopupDao() {
    if (_passengerTopupDao != null) {
      return _passengerTopupDao;
    } else {
      synchronized(this) {
        if(_passengerTopupDao == null) {
          _passengerTopupDao = new PassengerTopupDao_Impl(this);
        }
        return _passengerTopupDao;
      }
    }
  }

  // Same lazy, single-instance creation, guarded by the shared database lock.
  @Override
  public PassengerAccountDao passengerAccountDao() {
    if (_passengerAccountDao != null) {
      return _passengerAccountDao;
    } else {
      synchronized(this) {
        if(_passengerAccountDao == null) {
          _passengerAccountDao = new PassengerAccountDao_Impl(this);
        }
        return _passengerAccountDao;
      }
    }
  }

  // Same lazy, single-instance creation, guarded by the shared database lock.
  @Override
  public DriverWithdrawalDao driverWithdrawalDao() {
    if (_driverWithdrawalDao != null) {
      return _driverWithdrawalDao;
    } else {
      synchronized(this) {
        if(_driverWithdrawalDao == null) {
          _driverWithdrawalDao = new DriverWithdrawalDao_Impl(this);
        }
        return _driverWithdrawalDao;
      }
    }
  }

  // Same lazy, single-instance creation, guarded by the shared database lock.
  @Override
  public DriverClaimableDao driverClaimableDao() {
    if (_driverClaimableDao != null) {
      return _driverClaimableDao;
    } else {
      synchronized(this) {
        if(_driverClaimableDao == null) {
          _driverClaimableDao = new DriverClaimableDao_Impl(this);
        }
        return _driverClaimableDao;
      }
    }
  }

  // Same lazy, single-instance creation. Every later call returns the same RouteDao instance.
  @Override
  public RouteDao routeDao() {
    if (_routeDao != null) {
      return _routeDao;
    } else {
      synchronized(this) {
        if(_routeDao == null) {
          _routeDao = new RouteDao_Impl(this);
        }
        return _routeDao;
      }
    }
  }
}
