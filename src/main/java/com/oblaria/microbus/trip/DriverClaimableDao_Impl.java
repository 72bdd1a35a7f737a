/*
 * Maps driver_claimable rows to DriverClaimableEntity for suspend writes and reads keyed by
 * bus_id. Writes go through CoroutinesRoom.execute with the transaction flag set and wrap their
 * statement in begin, success and end calls, so a throw rolls the change back. The two deletes
 * reuse compiled SharedSQLiteStatement objects that each call acquires and releases, while reads
 * build a fresh RoomSQLiteQuery per call. observeForBus returns a Flow that re-runs whenever
 * driver_claimable is invalidated, getForBus reads once, and both return only the first matching
 * row or null.
 */
package com.oblaria.microbus.trip;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room data-access implementation for the per-bus claimable summary (driver_claimable). upsert
 * inserts, and on a bus_id conflict updates the existing row in place.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DriverClaimableDao_Impl implements DriverClaimableDao {
  // Every statement, query and transaction in this class runs against this one database.
  private final RoomDatabase __db;

  // Compiled once and handed out by acquire; each user must release it in a finally block so the
  // next call can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfClearForBus;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  // Pairs the insert adapter with the update adapter below; the update runs only when the insert
  // hits a uniqueness conflict.
  private final EntityUpsertionAdapter<DriverClaimableEntity> __upsertionAdapterOfDriverClaimableEntity;

  public DriverClaimableDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__preparedStmtOfClearForBus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM driver_claimable WHERE bus_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM driver_claimable";
        return _query;
      }
    };
    this.__upsertionAdapterOfDriverClaimableEntity = new EntityUpsertionAdapter<DriverClaimableEntity>(new EntityInsertionAdapter<DriverClaimableEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The placeholder order here fixes the bind indices 1 to 6 used in bind below.
        return "INSERT INTO `driver_claimable` (`bus_id`,`total_claimable`,`claimable_count`,`route_id`,`fare_amount`,`last_seen_at_ms`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DriverClaimableEntity entity) {
        statement.bindLong(1, entity.getBusId());
        statement.bindLong(2, entity.getTotalClaimable());
        statement.bindLong(3, entity.getClaimableCount());
        // route_id and fare_amount are nullable Integers, so a missing value is stored as SQL NULL
        // rather than 0.
        if (entity.getRouteId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getRouteId());
        }
        if (entity.getFareAmount() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getFareAmount());
        }
        statement.bindLong(6, entity.getLastSeenAtMs());
      }
    }, new EntityDeletionOrUpdateAdapter<DriverClaimableEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Example: an entity for bus 12 with total 300 and count 6 rewrites every column of the
        // bus 12 row, so totals are replaced, not added to the stored ones.
        return "UPDATE `driver_claimable` SET `bus_id` = ?,`total_claimable` = ?,`claimable_count` = ?,`route_id` = ?,`fare_amount` = ?,`last_seen_at_ms` = ? WHERE `bus_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DriverClaimableEntity entity) {
        statement.bindLong(1, entity.getBusId());
        statement.bindLong(2, entity.getTotalClaimable());
        statement.bindLong(3, entity.getClaimableCount());
        if (entity.getRouteId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getRouteId());
        }
        if (entity.getFareAmount() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getFareAmount());
        }
        statement.bindLong(6, entity.getLastSeenAtMs());
        // Index 7 fills the WHERE clause; bus_id is bound twice, so the SET leaves the key
        // unchanged.
        statement.bindLong(7, entity.getBusId());
      }
    });
  }

  @Override
  public Object upsert(final DriverClaimableEntity row,
      final Continuation<? super Unit> $completion) {
    // The true flag asks Room to run the callable on its transaction executor; the call suspends
    // until it finishes.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __upsertionAdapterOfDriverClaimableEntity.upsert(row);
          // Without this mark, endTransaction in the finally block rolls the upsert back, as
          // happens when upsert throws.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object clearForBus(final int busId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The outer finally releases the statement whether the delete succeeds or throws, so it
        // goes back for reuse.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearForBus.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, busId);
        try {
          __db.beginTransaction();
          try {
            // The count of deleted rows is discarded; deleting a bus with no row is not an error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearForBus.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object clearAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
        try {
          __db.beginTransaction();
          try {
            // No WHERE clause: every bus's summary is removed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearAll.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<DriverClaimableEntity> observeForBus(final int busId) {
    final String _sql = "SELECT * FROM driver_claimable WHERE bus_id = ?";
    // The query is acquired once and reused for every re-run of the flow, so it is released only
    // in finalize below, not after each read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, busId);
    // The table list tells Room which invalidations re-run the callable; the false flag means each
    // read runs outside a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"driver_claimable"}, new Callable<DriverClaimableEntity>() {
      @Override
      @Nullable
      public DriverClaimableEntity call() throws Exception {
        // No copy of the cursor and no cancellation signal are requested for the observed read.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name, so the order of SELECT * does not matter; a missing
          // column throws.
          final int _cursorIndexOfBusId = CursorUtil.getColumnIndexOrThrow(_cursor, "bus_id");
          final int _cursorIndexOfTotalClaimable = CursorUtil.getColumnIndexOrThrow(_cursor, "total_claimable");
          final int _cursorIndexOfClaimableCount = CursorUtil.getColumnIndexOrThrow(_cursor, "claimable_count");
          final int _cursorIndexOfRouteId = CursorUtil.getColumnIndexOrThrow(_cursor, "route_id");
          final int _cursorIndexOfFareAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "fare_amount");
          final int _cursorIndexOfLastSeenAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "last_seen_at_ms");
          final DriverClaimableEntity _result;
          // An empty result emits null rather than ending the flow, so observers also see a bus
          // whose row was deleted.
          if (_cursor.moveToFirst()) {
            final int _tmpBusId;
            _tmpBusId = _cursor.getInt(_cursorIndexOfBusId);
            final int _tmpTotalClaimable;
            _tmpTotalClaimable = _cursor.getInt(_cursorIndexOfTotalClaimable);
            final int _tmpClaimableCount;
            _tmpClaimableCount = _cursor.getInt(_cursorIndexOfClaimableCount);
            final Integer _tmpRouteId;
            // getInt alone cannot tell a stored NULL from 0, so isNull keeps an unknown route as
            // null.
            if (_cursor.isNull(_cursorIndexOfRouteId)) {
              _tmpRouteId = null;
            } else {
              _tmpRouteId = _cursor.getInt(_cursorIndexOfRouteId);
            }
            final Integer _tmpFareAmount;
            if (_cursor.isNull(_cursorIndexOfFareAmount)) {
              _tmpFareAmount = null;
            } else {
              _tmpFareAmount = _cursor.getInt(_cursorIndexOfFareAmount);
            }
            final long _tmpLastSeenAtMs;
            // last_seen_at_ms is read as a long; getInt would cut off millisecond timestamps.
            _tmpLastSeenAtMs = _cursor.getLong(_cursorIndexOfLastSeenAtMs);
            _result = new DriverClaimableEntity(_tmpBusId,_tmpTotalClaimable,_tmpClaimableCount,_tmpRouteId,_tmpFareAmount,_tmpLastSeenAtMs);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Runs when the callable is garbage collected, returning the shared query statement only
      // then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getForBus(final int busId,
      final Continuation<? super DriverClaimableEntity> $completion) {
    final String _sql = "SELECT * FROM driver_claimable WHERE bus_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, busId);
    // Lets coroutine cancellation interrupt the query while it runs.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Unlike observeForBus this reads once and suspends until a row or null is available.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DriverClaimableEntity>() {
      @Override
      @Nullable
      public DriverClaimableEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfBusId = CursorUtil.getColumnIndexOrThrow(_cursor, "bus_id");
          final int _cursorIndexOfTotalClaimable = CursorUtil.getColumnIndexOrThrow(_cursor, "total_claimable");
          final int _cursorIndexOfClaimableCount = CursorUtil.getColumnIndexOrThrow(_cursor, "claimable_count");
          final int _cursorIndexOfRouteId = CursorUtil.getColumnIndexOrThrow(_cursor, "route_id");
          final int _cursorIndexOfFareAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "fare_amount");
          final int _cursorIndexOfLastSeenAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "last_seen_at_ms");
          final DriverClaimableEntity _result;
          if (_cursor.moveToFirst()) {
            final int _tmpBusId;
            _tmpBusId = _cursor.getInt(_cursorIndexOfBusId);
            final int _tmpTotalClaimable;
            _tmpTotalClaimable = _cursor.getInt(_cursorIndexOfTotalClaimable);
            final int _tmpClaimableCount;
            _tmpClaimableCount = _cursor.getInt(_cursorIndexOfClaimableCount);
            final Integer _tmpRouteId;
            if (_cursor.isNull(_cursorIndexOfRouteId)) {
              _tmpRouteId = null;
            } else {
              _tmpRouteId = _cursor.getInt(_cursorIndexOfRouteId);
            }
            final Integer _tmpFareAmount;
            if (_cursor.isNull(_cursorIndexOfFareAmount)) {
              _tmpFareAmount = null;
            } else {
              _tmpFareAmount = _cursor.getInt(_cursorIndexOfFareAmount);
            }
            final long _tmpLastSeenAtMs;
            _tmpLastSeenAtMs = _cursor.getLong(_cursorIndexOfLastSeenAtMs);
            _result = new DriverClaimableEntity(_tmpBusId,_tmpTotalClaimable,_tmpClaimableCount,_tmpRouteId,_tmpFareAmount,_tmpLastSeenAtMs);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // A one-shot read can release its query right after the cursor closes.
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed: every column maps to an int, long or nullable Integer.
    return Collections.emptyList();
  }
}
