/*
 * Stores and reads PassengerAccountEntity rows in passenger_account, keyed by phone. upsert and
 * clearAll are suspend writes run by CoroutinesRoom.execute inside an explicit transaction that
 * commits only after setTransactionSuccessful. get reads one row once, and observe returns a Flow
 * that re-reads the row whenever passenger_account is invalidated. Both reads return the first
 * matching row or null, so a phone with no account yields null instead of an error.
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
 * Room data-access implementation for the passenger account row (passenger_account), one per
 * phone. upsert inserts, and on a key conflict updates the existing row in place.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PassengerAccountDao_Impl implements PassengerAccountDao {
  // All statements and transactions go through this database.
  private final RoomDatabase __db;

  // Shared compiled delete, acquired per call and released in a finally block so the next clearAll
  // can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  // Tries the insert first and falls back to the update adapter when the phone already has a row.
  private final EntityUpsertionAdapter<PassengerAccountEntity> __upsertionAdapterOfPassengerAccountEntity;

  public PassengerAccountDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM passenger_account";
        return _query;
      }
    };
    this.__upsertionAdapterOfPassengerAccountEntity = new EntityUpsertionAdapter<PassengerAccountEntity>(new EntityInsertionAdapter<PassengerAccountEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order fixes bind indices 1 to 3.
        return "INSERT INTO `passenger_account` (`phone`,`server_available`,`adopted_at_ms`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PassengerAccountEntity entity) {
        // No NULL branch here: all three columns are bound directly, in the column order of the
        // INSERT.
        statement.bindString(1, entity.getPhone());
        statement.bindLong(2, entity.getServerAvailable());
        statement.bindLong(3, entity.getAdoptedAtMs());
      }
    }, new EntityDeletionOrUpdateAdapter<PassengerAccountEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Example: upserting a phone already stored rewrites server_available and adopted_at_ms of
        // its row, and the phone column is set to the value it already has.
        return "UPDATE `passenger_account` SET `phone` = ?,`server_available` = ?,`adopted_at_ms` = ? WHERE `phone` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PassengerAccountEntity entity) {
        statement.bindString(1, entity.getPhone());
        statement.bindLong(2, entity.getServerAvailable());
        statement.bindLong(3, entity.getAdoptedAtMs());
        // Index 4 is the WHERE key, the same phone as index 1.
        statement.bindString(4, entity.getPhone());
      }
    });
  }

  @Override
  public Object upsert(final PassengerAccountEntity row,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // If upsert throws, setTransactionSuccessful is skipped and endTransaction rolls the
          // change back.
          __upsertionAdapterOfPassengerAccountEntity.upsert(row);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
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
            // Removes the account row for every phone, not only the current one.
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
  public Object get(final String phone,
      final Continuation<? super PassengerAccountEntity> $completion) {
    final String _sql = "SELECT * FROM passenger_account WHERE phone = ?";
    // A fresh query per call, released in the finally block once the single read ends.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, phone);
    // Cancelling the calling coroutine cancels the running query through this signal.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PassengerAccountEntity>() {
      @Override
      @Nullable
      public PassengerAccountEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
          final int _cursorIndexOfServerAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "server_available");
          final int _cursorIndexOfAdoptedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "adopted_at_ms");
          final PassengerAccountEntity _result;
          // No matching phone leaves the cursor empty and the call returns null.
          if (_cursor.moveToFirst()) {
            final String _tmpPhone;
            _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
            final int _tmpServerAvailable;
            // server_available is read back as an int, matching how it was bound.
            _tmpServerAvailable = _cursor.getInt(_cursorIndexOfServerAvailable);
            final long _tmpAdoptedAtMs;
            _tmpAdoptedAtMs = _cursor.getLong(_cursorIndexOfAdoptedAtMs);
            _result = new PassengerAccountEntity(_tmpPhone,_tmpServerAvailable,_tmpAdoptedAtMs);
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
  public Flow<PassengerAccountEntity> observe(final String phone) {
    final String _sql = "SELECT * FROM passenger_account WHERE phone = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, phone);
    // Re-runs the callable whenever passenger_account changes, even for writes to other phones,
    // and emits the fresh row or null.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"passenger_account"}, new Callable<PassengerAccountEntity>() {
      @Override
      @Nullable
      public PassengerAccountEntity call() throws Exception {
        // Read outside a transaction, without copying the cursor.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
          final int _cursorIndexOfServerAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "server_available");
          final int _cursorIndexOfAdoptedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "adopted_at_ms");
          final PassengerAccountEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpPhone;
            _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
            final int _tmpServerAvailable;
            _tmpServerAvailable = _cursor.getInt(_cursorIndexOfServerAvailable);
            final long _tmpAdoptedAtMs;
            _tmpAdoptedAtMs = _cursor.getLong(_cursorIndexOfAdoptedAtMs);
            _result = new PassengerAccountEntity(_tmpPhone,_tmpServerAvailable,_tmpAdoptedAtMs);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query is shared by every re-run of the flow, so it is released only when the callable
      // is garbage collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Empty: the three columns need no type converters.
    return Collections.emptyList();
  }
}
