/*
 * Stores and reads a passenger's top-ups in the passenger_topups table through Room, all sharing
 * one RoomDatabase. The write methods (insertAll, clearForPhone, clearAll) are suspend calls that
 * run through CoroutinesRoom.execute, each inside its own transaction. The read methods
 * (observeForPhone, observeTotal) return Flows that run their query again whenever Room reports
 * passenger_topups as changed. The insert adapter and the two delete statements are built once in
 * the constructor and reused on every call.
 */
package com.oblaria.microbus.trip;

import android.database.Cursor;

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
 * Room data-access implementation for the passenger's top-up history (passenger_topups).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PassengerTopupDao_Impl implements PassengerTopupDao {
  private final RoomDatabase __db;

  // Builds and binds the INSERT OR REPLACE statement used by insertAll, so a row that conflicts
  // with a stored key replaces it instead of failing.
  private final EntityInsertionAdapter<PassengerTopupEntity> __insertionAdapterOfPassengerTopupEntity;

  // Shared statements are reused across calls, so each acquire must be matched by a release, as
  // the clear methods do in their outer finally blocks.
  private final SharedSQLiteStatement __preparedStmtOfClearForPhone;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public PassengerTopupDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPassengerTopupEntity = new EntityInsertionAdapter<PassengerTopupEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif turns an id of 0 into NULL, so 0 means "no key yet": a row built with id 0 gets a
        // key from the database, while a row with id 12 is written with 12.
        return "INSERT OR REPLACE INTO `passenger_topups` (`id`,`phone`,`server_id`,`amount`,`created_at_ms`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PassengerTopupEntity entity) {
        // Bind indexes 1 to 5 must follow the column order in the query above; reordering either
        // one alone would put values into the wrong columns.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getPhone());
        statement.bindLong(3, entity.getServerId());
        statement.bindLong(4, entity.getAmount());
        statement.bindLong(5, entity.getCreatedAtMs());
      }
    };
    this.__preparedStmtOfClearForPhone = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM passenger_topups WHERE phone = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM passenger_topups";
        return _query;
      }
    };
  }

  @Override
  public Object insertAll(final List<PassengerTopupEntity> rows,
      final Continuation<? super List<Long>> $completion) {
    // The true flag marks the work as a transaction, so Room runs it on its transaction executor
    // off the caller's thread.
    return CoroutinesRoom.execute(__db, true, new Callable<List<Long>>() {
      @Override
      @NonNull
      public List<Long> call() throws Exception {
        // One transaction around the whole batch means that if any row fails, endTransaction runs
        // without setTransactionSuccessful and none of the rows are kept.
        __db.beginTransaction();
        try {
          // Returns one row id per input row, in the same order; for example, two new rows with id
          // 0 come back as two freshly assigned ids, and an empty list gives an empty result.
          final List<Long> _result = __insertionAdapterOfPassengerTopupEntity.insertAndReturnIdsList(rows);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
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
        // The phone is bound right after acquire and before the transaction, and the statement is
        // released in the outer finally even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearForPhone.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, phone);
        try {
          __db.beginTransaction();
          try {
            // Deletes every row for this phone; a phone with no rows is not an error.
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
  public Object clearAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
        try {
          __db.beginTransaction();
          try {
            // Removes every row for every phone, and any open observe Flows then emit again.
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
  public Flow<List<PassengerTopupEntity>> observeForPhone(final String phone) {
    // Orders rows newest first by their creation time in milliseconds.
    final String _sql = "SELECT * FROM passenger_topups WHERE phone = ? ORDER BY created_at_ms DESC";
    // The query is taken from Room's pool once per Flow and is not released after each run,
    // because each table change runs it again.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, phone);
    // The table array tells Room which invalidations trigger a new query, and false means the read
    // runs outside a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"passenger_topups"}, new Callable<List<PassengerTopupEntity>>() {
      @Override
      @NonNull
      public List<PassengerTopupEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_ms");
          // Sizes the list from the row count so it does not need to grow while the cursor is
          // read.
          final List<PassengerTopupEntity> _result = new ArrayList<PassengerTopupEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PassengerTopupEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpPhone;
            _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
            final long _tmpServerId;
            _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
            final int _tmpAmount;
            _tmpAmount = _cursor.getInt(_cursorIndexOfAmount);
            final long _tmpCreatedAtMs;
            _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            _item = new PassengerTopupEntity(_tmpId,_tmpPhone,_tmpServerId,_tmpAmount,_tmpCreatedAtMs);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled query only when this callable is finalized, which is once the Flow
        // and its callable are garbage collected.
        _statement.release();
      }
    });
  }

  @Override
  public Flow<Integer> observeTotal(final String phone) {
    // COALESCE turns the NULL that SUM gives over no rows into 0, so a phone with no top-ups
    // totals 0, and top-ups of 150 and 50 total 200.
    final String _sql = "SELECT COALESCE(SUM(amount), 0) FROM passenger_topups WHERE phone = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, phone);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"passenger_topups"}, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // An aggregate without GROUP BY yields a single row, and COALESCE keeps it from being
          // NULL, so the first row normally holds the total.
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

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Returns an empty list because the column reads above use only plain cursor getters and no
    // type converters.
    return Collections.emptyList();
  }
}
