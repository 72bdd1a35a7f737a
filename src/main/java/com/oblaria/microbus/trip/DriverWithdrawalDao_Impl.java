/*
 * Stores driver withdrawal requests, their acknowledgements and per-bus withdrawal intents in
 * three SQLite tables through Room. It offers suspend writes and Flow reads. The constructor
 * builds the insertion adapters and shared statements once; each write method then runs on Room's
 * coroutine executor inside a transaction. Withdrawal reads are Flows that Room re-runs whenever a
 * table they name changes. Because of this, acknowledging a decision through acknowledge or
 * acknowledgeAllDecided makes observeUnacknowledgedDecision emit the next unacknowledged decided
 * row, or null. getIntent is a one-shot, cancellable lookup.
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
 * Implements DriverWithdrawalDao against one RoomDatabase and holds no other mutable state. Every
 * column index, SQL string and binding below must stay in step with the entity constructors and
 * table schemas, or reads fail at getColumnIndexOrThrow and writes bind the wrong columns.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DriverWithdrawalDao_Impl implements DriverWithdrawalDao {
  // Database that every call runs against. Its transactions wrap each write, and its invalidation
  // tracker drives the Flow re-queries.
  private final RoomDatabase __db;

  // Upserts withdrawal rows with INSERT OR REPLACE. A row that conflicts on a key replaces the
  // stored row as a whole, so a null decided_at, decided_by or decision_note in the incoming
  // entity overwrites any stored value.
  private final EntityInsertionAdapter<DriverWithdrawalEntity> __insertionAdapterOfDriverWithdrawalEntity;

  // Inserts ack rows with INSERT OR IGNORE. A conflicting ack is silently skipped instead of
  // raising, so repeating an acknowledgement is harmless.
  private final EntityInsertionAdapter<DriverWithdrawalAckEntity> __insertionAdapterOfDriverWithdrawalAckEntity;

  // Upserts intent rows with INSERT OR REPLACE. A newer intent that conflicts on a key replaces
  // the older one, including its client_request_id and created_at_ms.
  private final EntityInsertionAdapter<DriverWithdrawalIntentEntity> __insertionAdapterOfDriverWithdrawalIntentEntity;

  // Shared statements are compiled lazily and reused across calls. Each use must pair acquire with
  // release, which the write methods do in an outer finally block.
  private final SharedSQLiteStatement __preparedStmtOfClearForBus;

  private final SharedSQLiteStatement __preparedStmtOfAcknowledgeAllDecided;

  private final SharedSQLiteStatement __preparedStmtOfClearAllWithdrawals;

  private final SharedSQLiteStatement __preparedStmtOfClearAllAcks;

  private final SharedSQLiteStatement __preparedStmtOfClearAllIntents;

  private final SharedSQLiteStatement __preparedStmtOfDeleteIntent;

  public DriverWithdrawalDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDriverWithdrawalEntity = new EntityInsertionAdapter<DriverWithdrawalEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order here fixes the bind indices 1 to 10 used in bind below, so reordering a
        // column requires reordering both.
        return "INSERT OR REPLACE INTO `driver_withdrawals` (`id`,`bus_id`,`total_amount`,`fare_count`,`status`,`requested_at`,`decided_at`,`decided_by`,`decision_note`,`last_seen_at_ms`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DriverWithdrawalEntity entity) {
        // The non-null columns id, bus_id, total_amount, fare_count, status, requested_at and
        // last_seen_at_ms are bound directly.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getBusId());
        statement.bindLong(3, entity.getTotalAmount());
        statement.bindLong(4, entity.getFareCount());
        statement.bindString(5, entity.getStatus());
        statement.bindLong(6, entity.getRequestedAt());
        // decided_at is a boxed Long. Calling bindLong on a null value would throw
        // NullPointerException while unboxing, so an undecided withdrawal is stored as SQL NULL
        // instead.
        if (entity.getDecidedAt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getDecidedAt());
        }
        // decided_by and decision_note follow the same rule: a null value becomes SQL NULL rather
        // than being passed to bindString.
        if (entity.getDecidedBy() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getDecidedBy());
        }
        if (entity.getDecisionNote() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getDecisionNote());
        }
        // last_seen_at_ms is a primitive long and always has a value to bind.
        statement.bindLong(10, entity.getLastSeenAtMs());
      }
    };
    this.__insertionAdapterOfDriverWithdrawalAckEntity = new EntityInsertionAdapter<DriverWithdrawalAckEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `driver_withdrawal_acks` (`withdrawal_id`) VALUES (?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DriverWithdrawalAckEntity entity) {
        // Only the withdrawal id is stored. An ack row means the driver has seen that decision,
        // and observeUnacknowledgedDecision filters on its presence.
        statement.bindLong(1, entity.getWithdrawalId());
      }
    };
    this.__insertionAdapterOfDriverWithdrawalIntentEntity = new EntityInsertionAdapter<DriverWithdrawalIntentEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // One intent per conflicting key. deleteIntent and getIntent both address intents by
        // bus_id alone.
        return "INSERT OR REPLACE INTO `driver_withdrawal_intents` (`bus_id`,`client_request_id`,`created_at_ms`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DriverWithdrawalIntentEntity entity) {
        statement.bindLong(1, entity.getBusId());
        // client_request_id has no null branch, unlike columns 7 to 9 of the withdrawal adapter,
        // so callers must supply a value.
        statement.bindString(2, entity.getClientRequestId());
        statement.bindLong(3, entity.getCreatedAtMs());
      }
    };
    this.__preparedStmtOfClearForBus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes only the given bus's withdrawals. Ack rows for those ids stay until clearAllAcks
        // runs.
        final String _query = "DELETE FROM driver_withdrawals WHERE bus_id = ?";
        return _query;
      }
    };
    // Acknowledges every decided (non-pending) withdrawal of the bus in one statement, the same
    // rows observeUnacknowledgedDecision surfaces.
    this.__preparedStmtOfAcknowledgeAllDecided = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Copies ids straight from driver_withdrawals in one INSERT … SELECT. For example, if bus
        // 7 has row 1 pending, row 2 approved and row 3 rejected, ids 2 and 3 are offered to the
        // acks table and row 1 is left unacknowledged. Any id that conflicts with an existing ack
        // row is ignored. The status test compares against the literal 'pending', so every other
        // status value counts as decided.
        final String _query = "\n"
                + "        INSERT OR IGNORE INTO driver_withdrawal_acks (withdrawal_id)\n"
                + "        SELECT id FROM driver_withdrawals\n"
                + "        WHERE bus_id = ? AND status != 'pending'\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfClearAllWithdrawals = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Clears withdrawals for every bus. Acks and intents each have their own clear method, so
        // a full reset needs all three calls.
        final String _query = "DELETE FROM driver_withdrawals";
        return _query;
      }
    };
    this.__preparedStmtOfClearAllAcks = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM driver_withdrawal_acks";
        return _query;
      }
    };
    this.__preparedStmtOfClearAllIntents = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM driver_withdrawal_intents";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteIntent = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes the intent of a single bus. Intents of other buses are untouched.
        final String _query = "DELETE FROM driver_withdrawal_intents WHERE bus_id = ?";
        return _query;
      }
    };
  }

  // Writes the whole list in one transaction, so either every row lands or none does. The true
  // argument makes CoroutinesRoom run the callable on Room's transaction executor and suspend the
  // caller until it finishes.
  @Override
  public Object upsertAll(final List<DriverWithdrawalEntity> rows,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
        // block rolls back any rows already written from the list.
        __db.beginTransaction();
        try {
          __insertionAdapterOfDriverWithdrawalEntity.insert(rows);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Records a single acknowledgement. Because the adapter uses OR IGNORE, acknowledging the same
  // withdrawal twice leaves one ack row and raises no error.
  @Override
  public Object acknowledge(final DriverWithdrawalAckEntity row,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfDriverWithdrawalAckEntity.insert(row);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Stores or replaces the intent for the entity's bus within a transaction, following the same
  // commit-or-rollback pattern as upsertAll.
  @Override
  public Object upsertIntent(final DriverWithdrawalIntentEntity row,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfDriverWithdrawalIntentEntity.insert(row);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes every withdrawal row of busId. A bus with no rows deletes nothing and still completes
  // normally.
  @Override
  public Object clearForBus(final int busId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction starts. The outer finally
        // releases it even if beginTransaction itself throws, so the shared statement is never
        // leaked.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearForBus.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, busId);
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
          __preparedStmtOfClearForBus.release(_stmt);
        }
      }
    }, $completion);
  }

  // Marks all decided withdrawals of busId as seen in one atomic step. After it commits,
  // observeUnacknowledgedDecision for that bus emits null until a new decided row arrives.
  @Override
  public Object acknowledgeAllDecided(final int busId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfAcknowledgeAllDecided.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, busId);
        try {
          __db.beginTransaction();
          try {
            // executeInsert is used because the statement is an INSERT, but the row id it returns
            // is discarded; the statement may insert zero, one or several rows.
            _stmt.executeInsert();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfAcknowledgeAllDecided.release(_stmt);
        }
      }
    }, $completion);
  }

  // Empties driver_withdrawals in a transaction. Flows on that table then re-query: observeForBus
  // emits an empty list, and observePending and observeUnacknowledgedDecision emit null.
  @Override
  public Object clearAllWithdrawals(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllWithdrawals.acquire();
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
          __preparedStmtOfClearAllWithdrawals.release(_stmt);
        }
      }
    }, $completion);
  }

  // Empties driver_withdrawal_acks. Every decided withdrawal still stored then counts as
  // unacknowledged again for observeUnacknowledgedDecision.
  @Override
  public Object clearAllAcks(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllAcks.acquire();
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
          __preparedStmtOfClearAllAcks.release(_stmt);
        }
      }
    }, $completion);
  }

  // Empties driver_withdrawal_intents for all buses. A later getIntent then returns null for every
  // bus.
  @Override
  public Object clearAllIntents(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllIntents.acquire();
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
          __preparedStmtOfClearAllIntents.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes the intent of busId only. A missing row is not an error.
  @Override
  public Object deleteIntent(final int busId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteIntent.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, busId);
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
          __preparedStmtOfDeleteIntent.release(_stmt);
        }
      }
    }, $completion);
  }

  // Emits the bus's withdrawals, newest requested_at first, and emits again on every change to
  // driver_withdrawals. A bus with no rows yields an empty list, never null.
  @Override
  public Flow<List<DriverWithdrawalEntity>> observeForBus(final int busId) {
    final String _sql = "SELECT * FROM driver_withdrawals WHERE bus_id = ? ORDER BY requested_at DESC";
    // The query is bound once when the Flow is built. Each re-run reuses the same busId, so
    // watching a different bus needs a new Flow.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, busId);
    // false means the query does not run inside a transaction. The table array is what Room's
    // invalidation tracker watches to trigger re-runs.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"driver_withdrawals"}, new Callable<List<DriverWithdrawalEntity>>() {
      @Override
      @NonNull
      public List<DriverWithdrawalEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBusId = CursorUtil.getColumnIndexOrThrow(_cursor, "bus_id");
          final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
          final int _cursorIndexOfFareCount = CursorUtil.getColumnIndexOrThrow(_cursor, "fare_count");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRequestedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "requested_at");
          final int _cursorIndexOfDecidedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "decided_at");
          final int _cursorIndexOfDecidedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "decided_by");
          final int _cursorIndexOfDecisionNote = CursorUtil.getColumnIndexOrThrow(_cursor, "decision_note");
          final int _cursorIndexOfLastSeenAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "last_seen_at_ms");
          // The list is presized from the cursor count, since exactly one entity is added per row.
          final List<DriverWithdrawalEntity> _result = new ArrayList<DriverWithdrawalEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DriverWithdrawalEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final int _tmpBusId;
            _tmpBusId = _cursor.getInt(_cursorIndexOfBusId);
            final int _tmpTotalAmount;
            _tmpTotalAmount = _cursor.getInt(_cursorIndexOfTotalAmount);
            final int _tmpFareCount;
            _tmpFareCount = _cursor.getInt(_cursorIndexOfFareCount);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpRequestedAt;
            _tmpRequestedAt = _cursor.getLong(_cursorIndexOfRequestedAt);
            final Long _tmpDecidedAt;
            // Nullable columns are read through isNull first. Reading a NULL with getLong would
            // return 0, not null, and the entity would lose the difference between undecided and
            // decided at 0.
            if (_cursor.isNull(_cursorIndexOfDecidedAt)) {
              _tmpDecidedAt = null;
            } else {
              _tmpDecidedAt = _cursor.getLong(_cursorIndexOfDecidedAt);
            }
            final String _tmpDecidedBy;
            if (_cursor.isNull(_cursorIndexOfDecidedBy)) {
              _tmpDecidedBy = null;
            } else {
              _tmpDecidedBy = _cursor.getString(_cursorIndexOfDecidedBy);
            }
            final String _tmpDecisionNote;
            if (_cursor.isNull(_cursorIndexOfDecisionNote)) {
              _tmpDecisionNote = null;
            } else {
              _tmpDecisionNote = _cursor.getString(_cursorIndexOfDecisionNote);
            }
            final long _tmpLastSeenAtMs;
            _tmpLastSeenAtMs = _cursor.getLong(_cursorIndexOfLastSeenAtMs);
            _item = new DriverWithdrawalEntity(_tmpId,_tmpBusId,_tmpTotalAmount,_tmpFareCount,_tmpStatus,_tmpRequestedAt,_tmpDecidedAt,_tmpDecidedBy,_tmpDecisionNote,_tmpLastSeenAtMs);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The bound query is shared by every re-run of this Flow, so it is released only when the
      // callable itself is finalized, not after one run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits the most recent pending withdrawal of the bus, or null when none is pending. Emission
  // repeats on every change to driver_withdrawals.
  @Override
  public Flow<DriverWithdrawalEntity> observePending(final int busId) {
    // LIMIT 1 with ORDER BY requested_at DESC keeps only the newest pending row when several
    // exist.
    final String _sql = "SELECT * FROM driver_withdrawals WHERE bus_id = ? AND status = 'pending' ORDER BY requested_at DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, busId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"driver_withdrawals"}, new Callable<DriverWithdrawalEntity>() {
      @Override
      @Nullable
      public DriverWithdrawalEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBusId = CursorUtil.getColumnIndexOrThrow(_cursor, "bus_id");
          final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
          final int _cursorIndexOfFareCount = CursorUtil.getColumnIndexOrThrow(_cursor, "fare_count");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRequestedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "requested_at");
          final int _cursorIndexOfDecidedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "decided_at");
          final int _cursorIndexOfDecidedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "decided_by");
          final int _cursorIndexOfDecisionNote = CursorUtil.getColumnIndexOrThrow(_cursor, "decision_note");
          final int _cursorIndexOfLastSeenAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "last_seen_at_ms");
          final DriverWithdrawalEntity _result;
          // An empty cursor makes moveToFirst return false, and the Flow then emits null rather
          // than throwing.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final int _tmpBusId;
            _tmpBusId = _cursor.getInt(_cursorIndexOfBusId);
            final int _tmpTotalAmount;
            _tmpTotalAmount = _cursor.getInt(_cursorIndexOfTotalAmount);
            final int _tmpFareCount;
            _tmpFareCount = _cursor.getInt(_cursorIndexOfFareCount);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpRequestedAt;
            _tmpRequestedAt = _cursor.getLong(_cursorIndexOfRequestedAt);
            final Long _tmpDecidedAt;
            if (_cursor.isNull(_cursorIndexOfDecidedAt)) {
              _tmpDecidedAt = null;
            } else {
              _tmpDecidedAt = _cursor.getLong(_cursorIndexOfDecidedAt);
            }
            final String _tmpDecidedBy;
            if (_cursor.isNull(_cursorIndexOfDecidedBy)) {
              _tmpDecidedBy = null;
            } else {
              _tmpDecidedBy = _cursor.getString(_cursorIndexOfDecidedBy);
            }
            final String _tmpDecisionNote;
            if (_cursor.isNull(_cursorIndexOfDecisionNote)) {
              _tmpDecisionNote = null;
            } else {
              _tmpDecisionNote = _cursor.getString(_cursorIndexOfDecisionNote);
            }
            final long _tmpLastSeenAtMs;
            _tmpLastSeenAtMs = _cursor.getLong(_cursorIndexOfLastSeenAtMs);
            _result = new DriverWithdrawalEntity(_tmpId,_tmpBusId,_tmpTotalAmount,_tmpFareCount,_tmpStatus,_tmpRequestedAt,_tmpDecidedAt,_tmpDecidedBy,_tmpDecisionNote,_tmpLastSeenAtMs);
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

  // Emits the newest decided withdrawal of the bus that has no ack row, or null when there is
  // none. For example, if rows 2 and 3 are decided and only 3 is acked, row 2 is emitted. Once row
  // 2 is acknowledged, null is emitted.
  @Override
  public Flow<DriverWithdrawalEntity> observeUnacknowledgedDecision(final int busId) {
    // The LEFT JOIN keeps withdrawals without an ack, and a.withdrawal_id IS NULL keeps only
    // those. SELECT w.* leaves out ack columns, so the same column reads used by the other queries
    // apply.
    final String _sql = "\n"
            + "        SELECT w.* FROM driver_withdrawals w\n"
            + "        LEFT JOIN driver_withdrawal_acks a ON a.withdrawal_id = w.id\n"
            + "        WHERE w.bus_id = ? AND w.status != 'pending' AND a.withdrawal_id IS NULL\n"
            + "        ORDER BY w.requested_at DESC LIMIT 1\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, busId);
    // Both tables are watched, so inserting an ack re-runs this query even though no withdrawal
    // row changed.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"driver_withdrawals",
        "driver_withdrawal_acks"}, new Callable<DriverWithdrawalEntity>() {
      @Override
      @Nullable
      public DriverWithdrawalEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBusId = CursorUtil.getColumnIndexOrThrow(_cursor, "bus_id");
          final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
          final int _cursorIndexOfFareCount = CursorUtil.getColumnIndexOrThrow(_cursor, "fare_count");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRequestedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "requested_at");
          final int _cursorIndexOfDecidedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "decided_at");
          final int _cursorIndexOfDecidedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "decided_by");
          final int _cursorIndexOfDecisionNote = CursorUtil.getColumnIndexOrThrow(_cursor, "decision_note");
          final int _cursorIndexOfLastSeenAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "last_seen_at_ms");
          final DriverWithdrawalEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final int _tmpBusId;
            _tmpBusId = _cursor.getInt(_cursorIndexOfBusId);
            final int _tmpTotalAmount;
            _tmpTotalAmount = _cursor.getInt(_cursorIndexOfTotalAmount);
            final int _tmpFareCount;
            _tmpFareCount = _cursor.getInt(_cursorIndexOfFareCount);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpRequestedAt;
            _tmpRequestedAt = _cursor.getLong(_cursorIndexOfRequestedAt);
            final Long _tmpDecidedAt;
            if (_cursor.isNull(_cursorIndexOfDecidedAt)) {
              _tmpDecidedAt = null;
            } else {
              _tmpDecidedAt = _cursor.getLong(_cursorIndexOfDecidedAt);
            }
            final String _tmpDecidedBy;
            if (_cursor.isNull(_cursorIndexOfDecidedBy)) {
              _tmpDecidedBy = null;
            } else {
              _tmpDecidedBy = _cursor.getString(_cursorIndexOfDecidedBy);
            }
            final String _tmpDecisionNote;
            if (_cursor.isNull(_cursorIndexOfDecisionNote)) {
              _tmpDecisionNote = null;
            } else {
              _tmpDecisionNote = _cursor.getString(_cursorIndexOfDecisionNote);
            }
            final long _tmpLastSeenAtMs;
            _tmpLastSeenAtMs = _cursor.getLong(_cursorIndexOfLastSeenAtMs);
            _result = new DriverWithdrawalEntity(_tmpId,_tmpBusId,_tmpTotalAmount,_tmpFareCount,_tmpStatus,_tmpRequestedAt,_tmpDecidedAt,_tmpDecidedBy,_tmpDecisionNote,_tmpLastSeenAtMs);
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

  // One-shot lookup of the bus's intent that returns null when no row exists. It does not observe
  // later changes.
  @Override
  public Object getIntent(final int busId,
      final Continuation<? super DriverWithdrawalIntentEntity> $completion) {
    final String _sql = "SELECT * FROM driver_withdrawal_intents WHERE bus_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, busId);
    // The cancellation signal lets cancelling the calling coroutine abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false runs the query outside a transaction. Room may run it on its query executor, or in
    // place if the caller already holds a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DriverWithdrawalIntentEntity>() {
      @Override
      @Nullable
      public DriverWithdrawalIntentEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfBusId = CursorUtil.getColumnIndexOrThrow(_cursor, "bus_id");
          final int _cursorIndexOfClientRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "client_request_id");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_ms");
          final DriverWithdrawalIntentEntity _result;
          if (_cursor.moveToFirst()) {
            final int _tmpBusId;
            _tmpBusId = _cursor.getInt(_cursorIndexOfBusId);
            final String _tmpClientRequestId;
            _tmpClientRequestId = _cursor.getString(_cursorIndexOfClientRequestId);
            final long _tmpCreatedAtMs;
            _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            _result = new DriverWithdrawalIntentEntity(_tmpBusId,_tmpClientRequestId,_tmpCreatedAtMs);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike the Flow queries, this statement runs exactly once, so it is released right
          // after the cursor closes.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column maps directly to a Java long, int or String, so no
  // type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
