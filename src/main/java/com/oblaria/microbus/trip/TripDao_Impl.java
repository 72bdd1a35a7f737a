/*
 * Stores trips and the fares taken during them, and scopes every read except countUnsyncedAnyOwner
 * to one bus id and one driver phone. A trip is inserted with no end time, closed by endTrip, and
 * activeTrip finds the newest one still open. Payments are inserted against a trip id and leave
 * the pending state through markSynced or markRejected. Rows with bus_id 0 or an empty
 * driver_phone count as untagged, and the two claim methods give them the current bus and phone.
 * Totals come from SQL aggregates.
 */
package com.oblaria.microbus.trip;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room data-access implementation for trips (round_trips) and the fares taken on them
 * (trip_payments). Payments carry no phone of their own: they belong to the driver phone of
 * their trip. Every write runs in its own transaction; observed queries re-run when a table they
 * read changes. Table and column names are those of TripDatabase_Impl's schema (round_trips,
 * day_bucket, driver_phone, fare, phone_last4).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TripDao_Impl implements TripDao {
  // Shared database handle that every statement below runs on.
  private final RoomDatabase __db;

  // Insert for round_trips that returns the new row id. INSERT OR ABORT throws on a key or
  // constraint conflict instead of replacing the row.
  private final EntityInsertionAdapter<TripEntity> __insertionAdapterOfTripEntity;

  private final EntityInsertionAdapter<TripPaymentEntity> __insertionAdapterOfTripPaymentEntity;

  // Each SharedSQLiteStatement keeps one compiled statement for reuse across calls. acquire hands
  // it out and release must follow, so the methods below release it in an outer finally even when
  // the update throws.
  private final SharedSQLiteStatement __preparedStmtOfEndTrip;

  private final SharedSQLiteStatement __preparedStmtOfMarkRejected;

  private final SharedSQLiteStatement __preparedStmtOfMarkPhoneLast4;

  private final SharedSQLiteStatement __preparedStmtOfClearAllTrips;

  private final SharedSQLiteStatement __preparedStmtOfClearAllPayments;

  private final SharedSQLiteStatement __preparedStmtOfClaimUntaggedPayments;

  private final SharedSQLiteStatement __preparedStmtOfClaimUntaggedTrips;

  public TripDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTripEntity = new EntityInsertionAdapter<TripEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity built with id 0 gets the next
        // rowid from SQLite, while a non-zero id is inserted as given.
        return "INSERT OR ABORT INTO `round_trips` (`id`,`route_id`,`vehicle_id`,`started_at_ms`,`ended_at_ms`,`day_bucket`,`day_number`,`bus_id`,`driver_phone`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TripEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getRouteId());
        statement.bindLong(3, entity.getVehicleId());
        statement.bindLong(4, entity.getStartedAtMs());
        // An open trip stores NULL here, which is what activeTrip selects on.
        if (entity.getEndedAtMs() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getEndedAtMs());
        }
        statement.bindString(6, entity.getDayBucket());
        statement.bindLong(7, entity.getDayNumber());
        statement.bindLong(8, entity.getBusId());
        // The phone is bound as a non-null string, and the claim queries treat an empty string as
        // untagged.
        statement.bindString(9, entity.getDriverPhone());
      }
    };
    this.__insertionAdapterOfTripPaymentEntity = new EntityInsertionAdapter<TripPaymentEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The same nullif rule applies to the payment id. A row with both synced_at and
        // sync_rejected_reason NULL counts as pending in unsyncedPayments, observeUnsent and both
        // claim queries.
        return "INSERT OR ABORT INTO `trip_payments` (`id`,`trip_id`,`timestamp_ms`,`wallet_hex`,`fare`,`route_id`,`packet_b64`,`synced_at`,`sync_rejected_reason`,`bus_id`,`phone_last4`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TripPaymentEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getTripId());
        statement.bindLong(3, entity.getTimestampMs());
        statement.bindString(4, entity.getWalletHex());
        statement.bindLong(5, entity.getFare());
        statement.bindLong(6, entity.getRouteId());
        statement.bindString(7, entity.getPacketB64());
        if (entity.getSyncedAt() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getSyncedAt());
        }
        if (entity.getSyncRejectedReason() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getSyncRejectedReason());
        }
        // bus_id 0 marks a payment not yet tied to a bus, which claimUntaggedPayments later
        // rewrites.
        statement.bindLong(10, entity.getBusId());
        if (entity.getPhoneLast4() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getPhoneLast4());
        }
      }
    };
    this.__preparedStmtOfEndTrip = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Sets the end time without checking that the trip was still open, so a second call
        // overwrites the first value.
        final String _query = "UPDATE round_trips SET ended_at_ms = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkRejected = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // A non-null reason takes the payment out of the pending set. A null reason restores it to
        // pending if synced_at is still NULL.
        final String _query = "UPDATE trip_payments SET sync_rejected_reason = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkPhoneLast4 = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE trip_payments SET phone_last4 = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAllTrips = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes every trip, with no bus or phone filter. Payments are cleared through the
        // separate clearAllPayments.
        final String _query = "DELETE FROM round_trips";
        return _query;
      }
    };
    this.__preparedStmtOfClearAllPayments = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM trip_payments";
        return _query;
      }
    };
    this.__preparedStmtOfClaimUntaggedPayments = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Tags pending payments with the given bus id when they have bus_id 0, are neither synced
        // nor rejected, and sit on a trip owned by this phone or by no phone. The NOT EXISTS
        // clause does not refer to the row being updated, so it gates the whole statement. If any
        // payment on this bus from another phone's trip has been synced or rejected as 'rejected'
        // or 'ledger_rejected', nothing at all is claimed.
        final String _query = "UPDATE trip_payments SET bus_id = ? WHERE bus_id = 0 AND synced_at IS NULL AND sync_rejected_reason IS NULL AND trip_id IN (SELECT id FROM round_trips WHERE driver_phone IN ('', ?)) AND NOT EXISTS (SELECT 1 FROM trip_payments p JOIN round_trips t ON t.id = p.trip_id WHERE p.bus_id = ? AND t.driver_phone != ? AND (p.synced_at IS NOT NULL OR p.sync_rejected_reason IN ('rejected','ledger_rejected')))";
        return _query;
      }
    };
    this.__preparedStmtOfClaimUntaggedTrips = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Gives untagged trips (empty phone and bus 0) the current phone and bus, but skips any
        // trip already holding a pending payment tagged with this bus. claimUntaggedPayments
        // creates such payments, so running it first leaves those trips untagged; the order of the
        // two calls changes the result.
        final String _query = "UPDATE round_trips SET driver_phone = ?, bus_id = ? WHERE driver_phone = '' AND bus_id = 0 AND NOT EXISTS (SELECT 1 FROM trip_payments WHERE trip_payments.trip_id = round_trips.id AND trip_payments.bus_id = ? AND trip_payments.synced_at IS NULL AND trip_payments.sync_rejected_reason IS NULL)";
        return _query;
      }
    };
  }

  @Override
  public Object insertTrip(final TripEntity trip, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // Returns the row id SQLite assigned, which endTrip and the trip-scoped queries take as
          // tripId.
          final Long _result = __insertionAdapterOfTripEntity.insertAndReturnId(trip);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertPayment(final TripPaymentEntity payment,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // Returns the new payment row id, which markRejected, markPhoneLast4 and markSynced use
          // to pick the payment.
          final Long _result = __insertionAdapterOfTripPaymentEntity.insertAndReturnId(payment);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object endTrip(final long tripId, final long endedAtMs,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Arguments are bound before the transaction opens. Index 1 is the end time and index 2
        // the trip id, following the SET-then-WHERE order of the SQL.
        final SupportSQLiteStatement _stmt = __preparedStmtOfEndTrip.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, endedAtMs);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, tripId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfEndTrip.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object markRejected(final long id, final String reason,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkRejected.acquire();
        int _argIndex = 1;
        // A null reason binds SQL NULL, clearing any earlier rejection.
        if (reason == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, reason);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkRejected.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object markPhoneLast4(final long id, final String last4,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkPhoneLast4.acquire();
        int _argIndex = 1;
        // The value is stored as given, with no length check here, and an id matching no row
        // changes nothing without raising an error.
        _stmt.bindString(_argIndex, last4);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkPhoneLast4.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object clearAllTrips(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllTrips.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearAllTrips.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object clearAllPayments(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllPayments.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearAllPayments.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object claimUntaggedPayments(final int busId, final String phone,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClaimUntaggedPayments.acquire();
        int _argIndex = 1;
        // The four indexes follow the placeholders: busId for SET, phone inside IN ('', ?), busId
        // again for the gate's bus filter, and phone for its != test. For example, with busId 7
        // and phone P, a pending bus-0 payment on a trip owned by '' or P becomes bus 7. That
        // holds unless some synced or rejected bus-7 payment sits on a trip whose phone is not P.
        _stmt.bindLong(_argIndex, busId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, phone);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, busId);
        _argIndex = 4;
        _stmt.bindString(_argIndex, phone);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns how many payments changed. It is 0 when the gate blocks
            // or nothing untagged is left.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClaimUntaggedPayments.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object claimUntaggedTrips(final int busId, final String phone,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClaimUntaggedTrips.acquire();
        int _argIndex = 1;
        // Index 1 sets driver_phone, index 2 sets bus_id, and index 3 is the bus used in the NOT
        // EXISTS test for pending payments.
        _stmt.bindString(_argIndex, phone);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, busId);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, busId);
        try {
          __db.beginTransaction();
          try {
            // Returns the number of trips tagged, which is 0 when none qualified.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClaimUntaggedTrips.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object markSynced(final List<Long> ids, final long now,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Built per call because the IN list length follows ids. For ids [5, 9] the SQL ends IN
        // (?,?), with now at index 1, 5 at index 2 and 9 at index 3. An empty list gives IN (),
        // which matches no row.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE trip_payments SET synced_at = ");
        _stringBuilder.append("?");
        // Clearing sync_rejected_reason in the same statement means a payment rejected earlier and
        // then synced ends up only synced.
        _stringBuilder.append(", sync_rejected_reason = NULL WHERE id IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 2;
        for (Long _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex++;
        }
        // The statement is compiled outside the transaction, and only its execution is wrapped.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<TripSummary> observeTripSummary(final long tripId, final int busId, final String phone) {
    // The LEFT JOIN keeps a trip with no payments. COUNT(p.id) skips its NULL row and gives 0, and
    // COALESCE turns the NULL sum into 0. With fares 150 and 200, paymentCount is 2 and
    // totalAmount is 350. Synced, rejected and pending payments all count.
    final String _sql = "SELECT t.id AS id, t.route_id AS routeId, t.vehicle_id AS vehicleId, t.started_at_ms AS startedAtMs, t.ended_at_ms AS endedAtMs, t.day_bucket AS dayBucket, t.day_number AS dayNumber, COUNT(p.id) AS paymentCount, COALESCE(SUM(p.fare), 0) AS totalAmount FROM round_trips t LEFT JOIN trip_payments p ON p.trip_id = t.id WHERE t.id = ? AND t.bus_id = ? AND t.driver_phone = ? GROUP BY t.id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, tripId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, busId);
    _argIndex = 3;
    _statement.bindString(_argIndex, phone);
    // Watching both tables makes the summary re-emit when a payment is added or the trip is ended.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"round_trips", "trip_payments"}, new Callable<TripSummary>() {
      @Override
      @Nullable
      public TripSummary call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRouteId = CursorUtil.getColumnIndexOrThrow(_cursor, "routeId");
          final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleId");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMs");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtMs");
          final int _cursorIndexOfDayBucket = CursorUtil.getColumnIndexOrThrow(_cursor, "dayBucket");
          final int _cursorIndexOfDayNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "dayNumber");
          final int _cursorIndexOfPaymentCount = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentCount");
          final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "totalAmount");
          final TripSummary _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final int _tmpRouteId;
            _tmpRouteId = _cursor.getInt(_cursorIndexOfRouteId);
            final int _tmpVehicleId;
            _tmpVehicleId = _cursor.getInt(_cursorIndexOfVehicleId);
            final long _tmpStartedAtMs;
            _tmpStartedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            final Long _tmpEndedAtMs;
            if (_cursor.isNull(_cursorIndexOfEndedAtMs)) {
              _tmpEndedAtMs = null;
            } else {
              _tmpEndedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            }
            final String _tmpDayBucket;
            _tmpDayBucket = _cursor.getString(_cursorIndexOfDayBucket);
            final int _tmpDayNumber;
            _tmpDayNumber = _cursor.getInt(_cursorIndexOfDayNumber);
            final int _tmpPaymentCount;
            _tmpPaymentCount = _cursor.getInt(_cursorIndexOfPaymentCount);
            final int _tmpTotalAmount;
            _tmpTotalAmount = _cursor.getInt(_cursorIndexOfTotalAmount);
            _result = new TripSummary(_tmpId,_tmpRouteId,_tmpVehicleId,_tmpStartedAtMs,_tmpEndedAtMs,_tmpDayBucket,_tmpDayNumber,_tmpPaymentCount,_tmpTotalAmount);
          } else {
            // null when the trip id does not exist, or when its bus or phone differ from the given
            // ones.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object maxDayNumber(final String dayBucket, final int busId, final String phone,
      final Continuation<? super Integer> $completion) {
    // COALESCE makes an empty match return 0 instead of NULL, and an aggregate with no GROUP BY
    // yields one row. day_bucket is compared as text, so the given string must equal the stored
    // one exactly.
    final String _sql = "SELECT COALESCE(MAX(day_number), 0) FROM round_trips WHERE day_bucket = ? AND bus_id = ? AND driver_phone = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, dayBucket);
    _argIndex = 2;
    _statement.bindLong(_argIndex, busId);
    _argIndex = 3;
    _statement.bindString(_argIndex, phone);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<TripPaymentEntity>> observeTripPayments(final long tripId, final int busId, final String phone) {
    // The payment's trip must match and belong to this phone. The bus filter applies to the
    // payment row itself, so payments still carrying bus_id 0 stay hidden until claimed.
    final String _sql = "SELECT * FROM trip_payments WHERE trip_id = ? AND bus_id = ? AND trip_id IN (SELECT id FROM round_trips WHERE driver_phone = ?) ORDER BY timestamp_ms";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, tripId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, busId);
    _argIndex = 3;
    _statement.bindString(_argIndex, phone);
    // Also watches round_trips, so payments appear once claimUntaggedTrips gives their trip this
    // phone.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"trip_payments", "round_trips"}, new Callable<List<TripPaymentEntity>>() {
      @Override
      @NonNull
      public List<TripPaymentEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTripId = CursorUtil.getColumnIndexOrThrow(_cursor, "trip_id");
          final int _cursorIndexOfTimestampMs = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp_ms");
          final int _cursorIndexOfWalletHex = CursorUtil.getColumnIndexOrThrow(_cursor, "wallet_hex");
          final int _cursorIndexOfFare = CursorUtil.getColumnIndexOrThrow(_cursor, "fare");
          final int _cursorIndexOfRouteId = CursorUtil.getColumnIndexOrThrow(_cursor, "route_id");
          final int _cursorIndexOfPacketB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "packet_b64");
          final int _cursorIndexOfSyncedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "synced_at");
          final int _cursorIndexOfSyncRejectedReason = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_rejected_reason");
          final int _cursorIndexOfBusId = CursorUtil.getColumnIndexOrThrow(_cursor, "bus_id");
          final int _cursorIndexOfPhoneLast4 = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_last4");
          final List<TripPaymentEntity> _result = new ArrayList<TripPaymentEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TripPaymentEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTripId;
            _tmpTripId = _cursor.getLong(_cursorIndexOfTripId);
            final long _tmpTimestampMs;
            _tmpTimestampMs = _cursor.getLong(_cursorIndexOfTimestampMs);
            final String _tmpWalletHex;
            _tmpWalletHex = _cursor.getString(_cursorIndexOfWalletHex);
            final int _tmpFare;
            _tmpFare = _cursor.getInt(_cursorIndexOfFare);
            final int _tmpRouteId;
            _tmpRouteId = _cursor.getInt(_cursorIndexOfRouteId);
            final String _tmpPacketB64;
            _tmpPacketB64 = _cursor.getString(_cursorIndexOfPacketB64);
            final Long _tmpSyncedAt;
            if (_cursor.isNull(_cursorIndexOfSyncedAt)) {
              _tmpSyncedAt = null;
            } else {
              _tmpSyncedAt = _cursor.getLong(_cursorIndexOfSyncedAt);
            }
            final String _tmpSyncRejectedReason;
            if (_cursor.isNull(_cursorIndexOfSyncRejectedReason)) {
              _tmpSyncRejectedReason = null;
            } else {
              _tmpSyncRejectedReason = _cursor.getString(_cursorIndexOfSyncRejectedReason);
            }
            final int _tmpBusId;
            _tmpBusId = _cursor.getInt(_cursorIndexOfBusId);
            final String _tmpPhoneLast4;
            if (_cursor.isNull(_cursorIndexOfPhoneLast4)) {
              _tmpPhoneLast4 = null;
            } else {
              _tmpPhoneLast4 = _cursor.getString(_cursorIndexOfPhoneLast4);
            }
            _item = new TripPaymentEntity(_tmpId,_tmpTripId,_tmpTimestampMs,_tmpWalletHex,_tmpFare,_tmpRouteId,_tmpPacketB64,_tmpSyncedAt,_tmpSyncRejectedReason,_tmpBusId,_tmpPhoneLast4);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<TripSummary>> observeAllTripSummaries(final int busId, final String phone) {
    // Same aggregates as observeTripSummary, for every trip of this bus and phone. Results are
    // newest first by day_bucket compared as text, then by day_number within a bucket.
    final String _sql = "SELECT t.id AS id, t.route_id AS routeId, t.vehicle_id AS vehicleId, t.started_at_ms AS startedAtMs, t.ended_at_ms AS endedAtMs, t.day_bucket AS dayBucket, t.day_number AS dayNumber, COUNT(p.id) AS paymentCount, COALESCE(SUM(p.fare), 0) AS totalAmount FROM round_trips t LEFT JOIN trip_payments p ON p.trip_id = t.id WHERE t.bus_id = ? AND t.driver_phone = ? GROUP BY t.id ORDER BY t.day_bucket DESC, t.day_number DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, busId);
    _argIndex = 2;
    _statement.bindString(_argIndex, phone);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"round_trips", "trip_payments"}, new Callable<List<TripSummary>>() {
      @Override
      @NonNull
      public List<TripSummary> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRouteId = CursorUtil.getColumnIndexOrThrow(_cursor, "routeId");
          final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleId");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMs");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtMs");
          final int _cursorIndexOfDayBucket = CursorUtil.getColumnIndexOrThrow(_cursor, "dayBucket");
          final int _cursorIndexOfDayNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "dayNumber");
          final int _cursorIndexOfPaymentCount = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentCount");
          final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "totalAmount");
          final List<TripSummary> _result = new ArrayList<TripSummary>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TripSummary _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final int _tmpRouteId;
            _tmpRouteId = _cursor.getInt(_cursorIndexOfRouteId);
            final int _tmpVehicleId;
            _tmpVehicleId = _cursor.getInt(_cursorIndexOfVehicleId);
            final long _tmpStartedAtMs;
            _tmpStartedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            final Long _tmpEndedAtMs;
            if (_cursor.isNull(_cursorIndexOfEndedAtMs)) {
              _tmpEndedAtMs = null;
            } else {
              _tmpEndedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            }
            final String _tmpDayBucket;
            _tmpDayBucket = _cursor.getString(_cursorIndexOfDayBucket);
            final int _tmpDayNumber;
            _tmpDayNumber = _cursor.getInt(_cursorIndexOfDayNumber);
            final int _tmpPaymentCount;
            _tmpPaymentCount = _cursor.getInt(_cursorIndexOfPaymentCount);
            final int _tmpTotalAmount;
            _tmpTotalAmount = _cursor.getInt(_cursorIndexOfTotalAmount);
            _item = new TripSummary(_tmpId,_tmpRouteId,_tmpVehicleId,_tmpStartedAtMs,_tmpEndedAtMs,_tmpDayBucket,_tmpDayNumber,_tmpPaymentCount,_tmpTotalAmount);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object activeTrip(final int busId, final String phone,
      final Continuation<? super TripEntity> $completion) {
    // Only open trips are considered, newest start first. When several are open only the latest is
    // returned, and null when none is open.
    final String _sql = "SELECT * FROM round_trips WHERE bus_id = ? AND driver_phone = ? AND ended_at_ms IS NULL ORDER BY started_at_ms DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, busId);
    _argIndex = 2;
    _statement.bindString(_argIndex, phone);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<TripEntity>() {
      @Override
      @Nullable
      public TripEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRouteId = CursorUtil.getColumnIndexOrThrow(_cursor, "route_id");
          final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicle_id");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "started_at_ms");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "ended_at_ms");
          final int _cursorIndexOfDayBucket = CursorUtil.getColumnIndexOrThrow(_cursor, "day_bucket");
          final int _cursorIndexOfDayNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "day_number");
          final int _cursorIndexOfBusId = CursorUtil.getColumnIndexOrThrow(_cursor, "bus_id");
          final int _cursorIndexOfDriverPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "driver_phone");
          final TripEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final int _tmpRouteId;
            _tmpRouteId = _cursor.getInt(_cursorIndexOfRouteId);
            final int _tmpVehicleId;
            _tmpVehicleId = _cursor.getInt(_cursorIndexOfVehicleId);
            final long _tmpStartedAtMs;
            _tmpStartedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            final Long _tmpEndedAtMs;
            if (_cursor.isNull(_cursorIndexOfEndedAtMs)) {
              _tmpEndedAtMs = null;
            } else {
              _tmpEndedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            }
            final String _tmpDayBucket;
            _tmpDayBucket = _cursor.getString(_cursorIndexOfDayBucket);
            final int _tmpDayNumber;
            _tmpDayNumber = _cursor.getInt(_cursorIndexOfDayNumber);
            final int _tmpBusId;
            _tmpBusId = _cursor.getInt(_cursorIndexOfBusId);
            final String _tmpDriverPhone;
            _tmpDriverPhone = _cursor.getString(_cursorIndexOfDriverPhone);
            _result = new TripEntity(_tmpId,_tmpRouteId,_tmpVehicleId,_tmpStartedAtMs,_tmpEndedAtMs,_tmpDayBucket,_tmpDayNumber,_tmpBusId,_tmpDriverPhone);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object unsyncedPayments(final int busId, final String phone,
      final Continuation<? super List<TripPaymentEntity>> $completion) {
    // Pending means neither synced nor rejected. The payment must carry this bus id and its trip
    // this phone, so bus-0 payments are not listed until claimed.
    final String _sql = "SELECT * FROM trip_payments WHERE synced_at IS NULL AND sync_rejected_reason IS NULL AND bus_id = ? AND trip_id IN (SELECT id FROM round_trips WHERE driver_phone = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, busId);
    _argIndex = 2;
    _statement.bindString(_argIndex, phone);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<TripPaymentEntity>>() {
      @Override
      @NonNull
      public List<TripPaymentEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTripId = CursorUtil.getColumnIndexOrThrow(_cursor, "trip_id");
          final int _cursorIndexOfTimestampMs = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp_ms");
          final int _cursorIndexOfWalletHex = CursorUtil.getColumnIndexOrThrow(_cursor, "wallet_hex");
          final int _cursorIndexOfFare = CursorUtil.getColumnIndexOrThrow(_cursor, "fare");
          final int _cursorIndexOfRouteId = CursorUtil.getColumnIndexOrThrow(_cursor, "route_id");
          final int _cursorIndexOfPacketB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "packet_b64");
          final int _cursorIndexOfSyncedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "synced_at");
          final int _cursorIndexOfSyncRejectedReason = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_rejected_reason");
          final int _cursorIndexOfBusId = CursorUtil.getColumnIndexOrThrow(_cursor, "bus_id");
          final int _cursorIndexOfPhoneLast4 = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_last4");
          final List<TripPaymentEntity> _result = new ArrayList<TripPaymentEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TripPaymentEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTripId;
            _tmpTripId = _cursor.getLong(_cursorIndexOfTripId);
            final long _tmpTimestampMs;
            _tmpTimestampMs = _cursor.getLong(_cursorIndexOfTimestampMs);
            final String _tmpWalletHex;
            _tmpWalletHex = _cursor.getString(_cursorIndexOfWalletHex);
            final int _tmpFare;
            _tmpFare = _cursor.getInt(_cursorIndexOfFare);
            final int _tmpRouteId;
            _tmpRouteId = _cursor.getInt(_cursorIndexOfRouteId);
            final String _tmpPacketB64;
            _tmpPacketB64 = _cursor.getString(_cursorIndexOfPacketB64);
            final Long _tmpSyncedAt;
            if (_cursor.isNull(_cursorIndexOfSyncedAt)) {
              _tmpSyncedAt = null;
            } else {
              _tmpSyncedAt = _cursor.getLong(_cursorIndexOfSyncedAt);
            }
            final String _tmpSyncRejectedReason;
            if (_cursor.isNull(_cursorIndexOfSyncRejectedReason)) {
              _tmpSyncRejectedReason = null;
            } else {
              _tmpSyncRejectedReason = _cursor.getString(_cursorIndexOfSyncRejectedReason);
            }
            final int _tmpBusId;
            _tmpBusId = _cursor.getInt(_cursorIndexOfBusId);
            final String _tmpPhoneLast4;
            if (_cursor.isNull(_cursorIndexOfPhoneLast4)) {
              _tmpPhoneLast4 = null;
            } else {
              _tmpPhoneLast4 = _cursor.getString(_cursorIndexOfPhoneLast4);
            }
            _item = new TripPaymentEntity(_tmpId,_tmpTripId,_tmpTimestampMs,_tmpWalletHex,_tmpFare,_tmpRouteId,_tmpPacketB64,_tmpSyncedAt,_tmpSyncRejectedReason,_tmpBusId,_tmpPhoneLast4);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<UnsentSummary> observeUnsent(final int busId, final String phone) {
    // Returns one aggregate row holding the pending count and the fare sum, with COALESCE giving 0
    // when nothing is pending. The filters are the same as unsyncedPayments.
    final String _sql = "SELECT COUNT(*) AS pending, COALESCE(SUM(fare), 0) AS totalCents FROM trip_payments WHERE synced_at IS NULL AND sync_rejected_reason IS NULL AND bus_id = ? AND trip_id IN (SELECT id FROM round_trips WHERE driver_phone = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, busId);
    _argIndex = 2;
    _statement.bindString(_argIndex, phone);
    // Both tables are watched, so the totals change on new payments, sync marks and trip tagging.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"trip_payments", "round_trips"}, new Callable<UnsentSummary>() {
      @Override
      @Nullable
      public UnsentSummary call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "pending");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCents");
          final UnsentSummary _result;
          if (_cursor.moveToFirst()) {
            final int _tmpCount;
            _tmpCount = _cursor.getInt(_cursorIndexOfCount);
            final int _tmpAmount;
            _tmpAmount = _cursor.getInt(_cursorIndexOfAmount);
            _result = new UnsentSummary(_tmpCount,_tmpAmount);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object countUnsyncedAnyOwner(final Continuation<? super Integer> $completion) {
    // Counts every payment with synced_at NULL across all buses and phones. Unlike the pending
    // filters elsewhere, it also counts rejected payments.
    final String _sql = "SELECT COUNT(*) FROM trip_payments WHERE synced_at IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Empty because no column of these entities needs a custom type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
