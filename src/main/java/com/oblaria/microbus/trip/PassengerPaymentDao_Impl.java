/*
 * Holds the passenger's payment rows in passenger_payments and moves them through the status,
 * synced_at, sync_rejected_reason and server_status columns. insert returns the row id that later
 * updates name to advance a committed row, record a server status, confirm a late ack, or mark it
 * synced or rejected. Phone-wide updates reconcile rejected rows and flag stale committed ones.
 * Reads give one-shot lookups, the unsynced list and counts, and Flows of a phone's rows and of
 * three amount totals that differ in which rows they count.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room data-access implementation for the passenger's own payments (passenger_payments).
 * Every write runs in its own transaction; observed queries re-run when the table changes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PassengerPaymentDao_Impl implements PassengerPaymentDao {
  // Every statement, query and transaction here runs on this database.
  private final RoomDatabase __db;

  // Plain insert adapter with no update fallback: a clash on an existing id aborts instead of
  // overwriting.
  private final EntityInsertionAdapter<PassengerPaymentEntity> __insertionAdapterOfPassengerPaymentEntity;

  // Each shared statement below is compiled once; its method acquires it, binds, runs it in a
  // transaction and releases it in a finally block.
  private final SharedSQLiteStatement __preparedStmtOfMarkSyncedById;

  // sync_rejected_reason is set by markRejected and failStalePaying and cleared by markSyncedById,
  // markRejectedReconciled and confirmLateAck.
  private final SharedSQLiteStatement __preparedStmtOfMarkRejected;

  private final SharedSQLiteStatement __preparedStmtOfMarkRejectedReconciled;

  private final SharedSQLiteStatement __preparedStmtOfFailStalePaying;

  // Paired with failStalePaying: both act only on rows whose status is 'committed'.
  private final SharedSQLiteStatement __preparedStmtOfAdvancePayingStatus;

  private final SharedSQLiteStatement __preparedStmtOfConfirmLateAck;

  // server_status feeds the three totals: observeCommittedTotal counts only rows where it is NULL,
  // the other two drop only 'rejected'.
  private final SharedSQLiteStatement __preparedStmtOfMarkServerStatus;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  private final SharedSQLiteStatement __preparedStmtOfClearForPhone;

  public PassengerPaymentDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPassengerPaymentEntity = new EntityInsertionAdapter<PassengerPaymentEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a fresh rowid; any other id is
        // kept, and OR ABORT makes a duplicate id fail with a constraint error that undoes only
        // this statement and is thrown out of insert.
        return "INSERT OR ABORT INTO `passenger_payments` (`id`,`phone`,`timestamp_ms`,`ts_seconds`,`amount`,`route_id`,`vehicle_id`,`status`,`packet_b64`,`synced_at`,`sync_rejected_reason`,`server_status`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PassengerPaymentEntity entity) {
        // Bind indices 1 to 12 follow the column order of the INSERT; the first eight columns are
        // bound with no NULL branch.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getPhone());
        statement.bindLong(3, entity.getTimestampMs());
        // ts_seconds is stored beside timestamp_ms; findByKey matches on the seconds value, the
        // time-based queries on the milliseconds one.
        statement.bindLong(4, entity.getTsSeconds());
        statement.bindLong(5, entity.getAmount());
        statement.bindLong(6, entity.getRouteId());
        statement.bindLong(7, entity.getVehicleId());
        statement.bindString(8, entity.getStatus());
        // packet_b64, synced_at, sync_rejected_reason and server_status are nullable; a NULL
        // synced_at is what the unsynced queries select.
        if (entity.getPacketB64() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getPacketB64());
        }
        if (entity.getSyncedAt() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getSyncedAt());
        }
        if (entity.getSyncRejectedReason() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getSyncRejectedReason());
        }
        if (entity.getServerStatus() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getServerStatus());
        }
      }
    };
    this.__preparedStmtOfMarkSyncedById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Clears any rejection reason too, so a row synced after an earlier rejection no longer
        // shows one.
        final String _query = "UPDATE passenger_payments SET synced_at = ?, sync_rejected_reason = NULL WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkRejected = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Sets only the reason: synced_at stays NULL, so the row remains in the unsynced list and
        // counts.
        final String _query = "UPDATE passenger_payments SET sync_rejected_reason = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkRejectedReconciled = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Phone-wide: every rejected row of the phone not yet synced gets synced_at set and its
        // reason cleared; rows already synced are skipped, so a second run changes nothing.
        final String _query = "UPDATE passenger_payments SET synced_at = ?, sync_rejected_reason = NULL WHERE phone = ? AND status = 'rejected' AND synced_at IS NULL";
        return _query;
      }
    };
    this.__preparedStmtOfFailStalePaying = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Not limited to one phone or to unmarked rows: every committed row older than the cutoff
        // gets reason 'orphan', while its status stays committed.
        final String _query = "UPDATE passenger_payments SET sync_rejected_reason = 'orphan' WHERE status = 'committed' AND timestamp_ms < ?";
        return _query;
      }
    };
    this.__preparedStmtOfAdvancePayingStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The status guard makes this a no-op unless the row is still committed, so a row already
        // moved on is not pulled back.
        final String _query = "UPDATE passenger_payments SET status = ? WHERE id = ? AND status = 'committed'";
        return _query;
      }
    };
    this.__preparedStmtOfConfirmLateAck = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Applies only to a row whose status is rejected or whose server status is one of the
        // three listed, and whose timestamp lies in the inclusive BETWEEN range; that row then
        // becomes confirmed with both the reason and server status cleared.
        final String _query = "UPDATE passenger_payments SET status = 'confirmed', sync_rejected_reason = NULL, server_status = NULL WHERE id = ? AND (status = 'rejected' OR server_status IN ('overpaid','wrong_route','rejected')) AND timestamp_ms BETWEEN ? AND ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkServerStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Overwrites server_status unconditionally; the status column is left as is.
        final String _query = "UPDATE passenger_payments SET server_status = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM passenger_payments";
        return _query;
      }
    };
    this.__preparedStmtOfClearForPhone = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes only the given phone's rows; clearAll above removes every phone's.
        final String _query = "DELETE FROM passenger_payments WHERE phone = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final PassengerPaymentEntity entry,
      final Continuation<? super Long> $completion) {
    // The true flag runs the callable on Room's transaction executor and suspends until it
    // returns.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // Returns the rowid of the new row; with an id of 0 this is the freshly assigned id.
          final Long _result = __insertionAdapterOfPassengerPaymentEntity.insertAndReturnId(entry);
          // Skipped if the insert throws, so endTransaction rolls back and the exception reaches
          // the caller.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object markSyncedById(final long id, final long now,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Acquired per call; the release in the outer finally returns it even if the update
        // throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkSyncedById.acquire();
        int _argIndex = 1;
        // Index 1 is now because the SET placeholder comes before the WHERE id.
        _stmt.bindLong(_argIndex, now);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // Rows changed are not reported; an unknown id is silently a no-op.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkSyncedById.release(_stmt);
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
        // A null reason binds NULL, which clears the reason instead of setting one.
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
  public Object markRejectedReconciled(final String phone, final long now,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkRejectedReconciled.acquire();
        int _argIndex = 1;
        // now is bound first because synced_at = ? precedes the phone placeholder; the status and
        // synced_at tests are fixed in the SQL.
        _stmt.bindLong(_argIndex, now);
        _argIndex = 2;
        _stmt.bindString(_argIndex, phone);
        try {
          __db.beginTransaction();
          try {
            // Example: three rejected unsynced rows for the phone return 3; calling again returns
            // 0 because their synced_at is now set.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkRejectedReconciled.release(_stmt);
        }
      }
    }, $completion);
  }

  // failStalePaying reports how many rows it flagged; the cutoff is compared with timestamp_ms in
  // milliseconds.
  @Override
  public Object failStalePaying(final long cutoffMs,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfFailStalePaying.acquire();
        int _argIndex = 1;
        // Example: cutoff 5000 flags a committed row with timestamp_ms 4999 but not one with 5000,
        // since the comparison is strict.
        _stmt.bindLong(_argIndex, cutoffMs);
        try {
          __db.beginTransaction();
          try {
            // Counts every matching row, including rows already marked 'orphan' by an earlier run.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfFailStalePaying.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object advancePayingStatus(final long id, final String newStatus,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfAdvancePayingStatus.acquire();
        int _argIndex = 1;
        // newStatus is whatever string the caller passes; the SQL only checks that the current
        // status is 'committed'.
        _stmt.bindString(_argIndex, newStatus);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // Unit result: the caller cannot tell whether the guard let the update through.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfAdvancePayingStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  // confirmLateAck returns rows changed, letting the caller tell whether the late ack applied to a
  // flagged row.
  @Override
  public Object confirmLateAck(final long id, final long minTimestampMs, final long maxTimestampMs,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfConfirmLateAck.acquire();
        int _argIndex = 1;
        // id binds first because the WHERE clause names it before the two BETWEEN bounds.
        _stmt.bindLong(_argIndex, id);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, minTimestampMs);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, maxTimestampMs);
        try {
          __db.beginTransaction();
          try {
            // Example: range 1000 to 2000 and a rejected row at 2000 gives 1; the same row at
            // 2001, or a confirmed row with no listed server status, gives 0.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfConfirmLateAck.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object markServerStatus(final long id, final String status,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkServerStatus.acquire();
        int _argIndex = 1;
        // Bound with no NULL branch, unlike the reason in markRejected.
        _stmt.bindString(_argIndex, status);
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
          __preparedStmtOfMarkServerStatus.release(_stmt);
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
            // Empties the table for every phone.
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
  public Object clearForPhone(final String phone, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearForPhone.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, phone);
        try {
          __db.beginTransaction();
          try {
            // Rows for other phones are untouched; an unknown phone deletes nothing.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearForPhone.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object findByKey(final String phone, final int tsSeconds, final int routeId, final int vehicleId,
      final Continuation<? super PassengerPaymentEntity> $completion) {
    // Looks a payment up by phone, second timestamp, route and vehicle rather than by id; LIMIT 1
    // returns at most the first match.
    final String _sql = "SELECT * FROM passenger_payments WHERE phone = ? AND ts_seconds = ? AND route_id = ? AND vehicle_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    // All four values are bound; a row matches only if every one is equal.
    _statement.bindString(_argIndex, phone);
    _argIndex = 2;
    _statement.bindLong(_argIndex, tsSeconds);
    _argIndex = 3;
    _statement.bindLong(_argIndex, routeId);
    _argIndex = 4;
    _statement.bindLong(_argIndex, vehicleId);
    // Cancelling the calling coroutine cancels the query through this signal.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag reads outside a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PassengerPaymentEntity>() {
      @Override
      @Nullable
      public PassengerPaymentEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indices are resolved by name, so SELECT * order does not matter; a missing
          // column throws.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
          final int _cursorIndexOfTimestampMs = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp_ms");
          final int _cursorIndexOfTsSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "ts_seconds");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfRouteId = CursorUtil.getColumnIndexOrThrow(_cursor, "route_id");
          final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicle_id");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfPacketB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "packet_b64");
          final int _cursorIndexOfSyncedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "synced_at");
          final int _cursorIndexOfSyncRejectedReason = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_rejected_reason");
          final int _cursorIndexOfServerStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "server_status");
          final PassengerPaymentEntity _result;
          // No match leaves the cursor empty and the lookup returns null.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            // id comes back as a long, the same value insert returned.
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpPhone;
            _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
            final long _tmpTimestampMs;
            _tmpTimestampMs = _cursor.getLong(_cursorIndexOfTimestampMs);
            final int _tmpTsSeconds;
            // ts_seconds, amount, route_id and vehicle_id are read as ints, while id and
            // timestamp_ms are longs.
            _tmpTsSeconds = _cursor.getInt(_cursorIndexOfTsSeconds);
            final int _tmpAmount;
            _tmpAmount = _cursor.getInt(_cursorIndexOfAmount);
            final int _tmpRouteId;
            _tmpRouteId = _cursor.getInt(_cursorIndexOfRouteId);
            final int _tmpVehicleId;
            _tmpVehicleId = _cursor.getInt(_cursorIndexOfVehicleId);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpPacketB64;
            if (_cursor.isNull(_cursorIndexOfPacketB64)) {
              _tmpPacketB64 = null;
            } else {
              _tmpPacketB64 = _cursor.getString(_cursorIndexOfPacketB64);
            }
            final Long _tmpSyncedAt;
            // isNull keeps an unsynced row's synced_at as null; getLong alone would read it as 0.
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
            final String _tmpServerStatus;
            if (_cursor.isNull(_cursorIndexOfServerStatus)) {
              _tmpServerStatus = null;
            } else {
              _tmpServerStatus = _cursor.getString(_cursorIndexOfServerStatus);
            }
            // Constructor arguments follow the table's column order, the same order the insert
            // binds.
            _result = new PassengerPaymentEntity(_tmpId,_tmpPhone,_tmpTimestampMs,_tmpTsSeconds,_tmpAmount,_tmpRouteId,_tmpVehicleId,_tmpStatus,_tmpPacketB64,_tmpSyncedAt,_tmpSyncRejectedReason,_tmpServerStatus);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // A one-shot read releases its query once the cursor is closed.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object unsyncedConfirmed(final String phone,
      final Continuation<? super List<PassengerPaymentEntity>> $completion) {
    // Returns every unsynced row of the phone, whatever its status, oldest timestamp first.
    final String _sql = "SELECT * FROM passenger_payments WHERE phone = ? AND synced_at IS NULL ORDER BY timestamp_ms";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, phone);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PassengerPaymentEntity>>() {
      @Override
      @NonNull
      public List<PassengerPaymentEntity> call() throws Exception {
        // Runs outside a transaction, without copying the cursor; cancellation reaches it through
        // the signal above.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
          final int _cursorIndexOfTimestampMs = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp_ms");
          final int _cursorIndexOfTsSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "ts_seconds");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfRouteId = CursorUtil.getColumnIndexOrThrow(_cursor, "route_id");
          final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicle_id");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfPacketB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "packet_b64");
          final int _cursorIndexOfSyncedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "synced_at");
          final int _cursorIndexOfSyncRejectedReason = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_rejected_reason");
          final int _cursorIndexOfServerStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "server_status");
          // Sized to the row count; no unsynced rows give an empty list, not null.
          final List<PassengerPaymentEntity> _result = new ArrayList<PassengerPaymentEntity>(_cursor.getCount());
          // moveToNext from before the first row visits each result once, in ORDER BY order.
          while (_cursor.moveToNext()) {
            final PassengerPaymentEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpPhone;
            _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
            final long _tmpTimestampMs;
            _tmpTimestampMs = _cursor.getLong(_cursorIndexOfTimestampMs);
            final int _tmpTsSeconds;
            _tmpTsSeconds = _cursor.getInt(_cursorIndexOfTsSeconds);
            final int _tmpAmount;
            _tmpAmount = _cursor.getInt(_cursorIndexOfAmount);
            final int _tmpRouteId;
            _tmpRouteId = _cursor.getInt(_cursorIndexOfRouteId);
            final int _tmpVehicleId;
            _tmpVehicleId = _cursor.getInt(_cursorIndexOfVehicleId);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpPacketB64;
            if (_cursor.isNull(_cursorIndexOfPacketB64)) {
              _tmpPacketB64 = null;
            } else {
              _tmpPacketB64 = _cursor.getString(_cursorIndexOfPacketB64);
            }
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
            final String _tmpServerStatus;
            if (_cursor.isNull(_cursorIndexOfServerStatus)) {
              _tmpServerStatus = null;
            } else {
              _tmpServerStatus = _cursor.getString(_cursorIndexOfServerStatus);
            }
            // Each row is built the same way as in findByKey.
            _item = new PassengerPaymentEntity(_tmpId,_tmpPhone,_tmpTimestampMs,_tmpTsSeconds,_tmpAmount,_tmpRouteId,_tmpVehicleId,_tmpStatus,_tmpPacketB64,_tmpSyncedAt,_tmpSyncRejectedReason,_tmpServerStatus);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released right after the single read, unlike the flow queries below.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object countUnsynced(final String phone, final Continuation<? super Integer> $completion) {
    // COUNT(*) always yields one non-NULL row, so the null branches below do not fire and an empty
    // match gives 0.
    final String _sql = "SELECT COUNT(*) FROM passenger_payments WHERE phone = ? AND synced_at IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, phone);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag reads outside a transaction; the count is a snapshot, not updated later.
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
          // Returned boxed; the caller gets 0 for a phone with no unsynced rows.
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object countUnsyncedAnyOwner(final Continuation<? super Integer> $completion) {
    // Counts unsynced rows of all phones together.
    final String _sql = "SELECT COUNT(*) FROM passenger_payments WHERE synced_at IS NULL";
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

  @Override
  public Flow<List<PassengerPaymentEntity>> observeForPhone(final String phone) {
    // Newest payment first; emits an empty list when the phone has none.
    final String _sql = "SELECT * FROM passenger_payments WHERE phone = ? ORDER BY timestamp_ms DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, phone);
    // Any change to passenger_payments re-runs the query, including writes for other phones, and a
    // new list is emitted each time.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"passenger_payments"}, new Callable<List<PassengerPaymentEntity>>() {
      @Override
      @NonNull
      public List<PassengerPaymentEntity> call() throws Exception {
        // Each emission reads the whole result again; there is no paging.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
          final int _cursorIndexOfTimestampMs = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp_ms");
          final int _cursorIndexOfTsSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "ts_seconds");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfRouteId = CursorUtil.getColumnIndexOrThrow(_cursor, "route_id");
          final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicle_id");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfPacketB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "packet_b64");
          final int _cursorIndexOfSyncedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "synced_at");
          final int _cursorIndexOfSyncRejectedReason = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_rejected_reason");
          final int _cursorIndexOfServerStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "server_status");
          // An empty result yields an empty list, so collectors never receive null from this flow.
          final List<PassengerPaymentEntity> _result = new ArrayList<PassengerPaymentEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PassengerPaymentEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpPhone;
            _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
            final long _tmpTimestampMs;
            _tmpTimestampMs = _cursor.getLong(_cursorIndexOfTimestampMs);
            final int _tmpTsSeconds;
            _tmpTsSeconds = _cursor.getInt(_cursorIndexOfTsSeconds);
            final int _tmpAmount;
            _tmpAmount = _cursor.getInt(_cursorIndexOfAmount);
            final int _tmpRouteId;
            _tmpRouteId = _cursor.getInt(_cursorIndexOfRouteId);
            final int _tmpVehicleId;
            _tmpVehicleId = _cursor.getInt(_cursorIndexOfVehicleId);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpPacketB64;
            if (_cursor.isNull(_cursorIndexOfPacketB64)) {
              _tmpPacketB64 = null;
            } else {
              _tmpPacketB64 = _cursor.getString(_cursorIndexOfPacketB64);
            }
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
            final String _tmpServerStatus;
            if (_cursor.isNull(_cursorIndexOfServerStatus)) {
              _tmpServerStatus = null;
            } else {
              _tmpServerStatus = _cursor.getString(_cursorIndexOfServerStatus);
            }
            _item = new PassengerPaymentEntity(_tmpId,_tmpPhone,_tmpTimestampMs,_tmpTsSeconds,_tmpAmount,_tmpRouteId,_tmpVehicleId,_tmpStatus,_tmpPacketB64,_tmpSyncedAt,_tmpSyncRejectedReason,_tmpServerStatus);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query is reused by every re-run of the flow, so it is released only when the callable
      // is garbage collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // The three total flows below differ only in their WHERE clauses and sum expression; each emits
  // an Integer.
  @Override
  public Flow<Integer> observeCommittedTotal(final String phone) {
    // Sums confirmed, pending and committed rows with no server status; COALESCE turns an empty
    // sum into 0. Example: confirmed 20, committed 15, rejected 10 and confirmed 5 with
    // server_status 'overpaid' give 35.
    final String _sql = "SELECT COALESCE(SUM(amount), 0) FROM passenger_payments WHERE phone = ? AND status IN ('confirmed','pending','committed') AND server_status IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, phone);
    // Re-computed on every change to passenger_payments, so the total follows inserts and status
    // updates as they commit.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"passenger_payments"}, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COALESCE guarantees one non-NULL row, so the flow emits 0 rather than null for a phone
          // with no matching payments.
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
        }
      }

      // Shared across re-runs; released only with the callable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<Integer> observeUnsyncedDebit(final String phone) {
    // Among the phone's unsynced rows, rejected ones subtract and others add; rows with server
    // status 'rejected' and rejected rows with no reason are left out. server_status IS NULL is
    // tested on its own because NULL != 'rejected' is not true in SQL and would drop those rows.
    // Example: confirmed 30, rejected 10 with a reason and rejected 5 without one give 30 - 10 =
    // 20.
    final String _sql = "SELECT COALESCE(SUM(CASE WHEN status = 'rejected' THEN -amount ELSE amount END), 0) FROM passenger_payments WHERE phone = ? AND synced_at IS NULL AND (server_status IS NULL OR server_status != 'rejected') AND (status != 'rejected' OR sync_rejected_reason IS NOT NULL)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, phone);
    // Any write that sets synced_at takes rows out of this sum, so markSyncedById and
    // markRejectedReconciled both change it.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"passenger_payments"}, new Callable<Integer>() {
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
        }
      }

      // Shared across re-runs; released only with the callable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<Integer> observeConfirmedTotal(final String phone) {
    // Counts only confirmed rows, but unlike observeCommittedTotal it keeps rows with a server
    // status other than 'rejected'. Example: confirmed 20, confirmed 5 marked 'overpaid' and
    // confirmed 7 marked 'rejected' give 25.
    final String _sql = "SELECT COALESCE(SUM(amount), 0) FROM passenger_payments WHERE phone = ? AND status = 'confirmed' AND (server_status IS NULL OR server_status != 'rejected')";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, phone);
    // Re-run on every change to passenger_payments; confirmLateAck moving a row to confirmed adds
    // that row's amount here.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"passenger_payments"}, new Callable<Integer>() {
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
        }
      }

      // Released with the callable, as for the other observed queries.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Empty: every column is an int, long or String, so no type converters are needed.
    return Collections.emptyList();
  }
}
