/*
 * Reads and writes two tables: routes rows keyed by id, with a nullable fare and a deleted flag
 * stored as 0 or 1, and vehicle_keys rows holding a route id, a vehicle id and a hex string. Each
 * write runs through CoroutinesRoom.execute inside its own transaction, so a batch that fails
 * partway leaves no partial rows. Upserts replace rows by key. The two Except methods act on every
 * row whose id the given list does not name. Reads are either one-shot suspend lookups or Flows
 * that re-run their query after each write to the table they read.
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
 * Room data-access implementation for the cached route catalogue (routes, soft-deleted by
 * flag) and the per-vehicle signing keys (vehicle_keys, hard-deleted). An empty keep list
 * becomes NOT IN (), which matches every row.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RouteDao_Impl implements RouteDao {
  // Shared database handle. Every statement and transaction below runs on it, and the Flows
  // register their table names with it so they learn of writes.
  private final RoomDatabase __db;

  // Reusable insert for routes. INSERT OR REPLACE overwrites an existing id in full, including its
  // deleted flag.
  private final EntityInsertionAdapter<RouteEntity> __insertionAdapterOfRouteEntity;

  // Reusable insert for vehicle_keys. REPLACE removes any existing row that clashes on a key of
  // that table before the new one is written.
  private final EntityInsertionAdapter<VehicleKeyEntity> __insertionAdapterOfVehicleKeyEntity;

  public RouteDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRouteEntity = new EntityInsertionAdapter<RouteEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `routes` (`id`,`name`,`fare_amount`,`deleted`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RouteEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getName());
        // A null fare is stored as SQL NULL rather than 0, and every reader below maps NULL back
        // to null.
        if (entity.getFareAmount() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getFareAmount());
        }
        // The boolean is stored as 1 or 0, and the readers treat any non-zero value as deleted.
        final int _tmp = entity.getDeleted() ? 1 : 0;
        statement.bindLong(4, _tmp);
      }
    };
    this.__insertionAdapterOfVehicleKeyEntity = new EntityInsertionAdapter<VehicleKeyEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `vehicle_keys` (`route_id`,`vehicle_id`,`bus_key_hex`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final VehicleKeyEntity entity) {
        statement.bindLong(1, entity.getRouteId());
        statement.bindLong(2, entity.getVehicleId());
        statement.bindString(3, entity.getBusKeyHex());
      }
    };
  }

  @Override
  public Object upsertAll(final List<RouteEntity> rows,
      final Continuation<? super Unit> $completion) {
    // The true flag runs the call on Room's transaction executor, off the caller's thread. The
    // whole list goes into one transaction, so an exception midway rolls back every row of the
    // batch.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfRouteEntity.insert(rows);
          // Without this mark, endTransaction in the finally block rolls the inserts back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsertVehicleKeys(final List<VehicleKeyEntity> rows,
      final Continuation<? super Unit> $completion) {
    // Same batch pattern as upsertAll: one transaction for the whole list, committed only if every
    // insert returns.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfVehicleKeyEntity.insert(rows);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object markDeletedExcept(final List<Integer> keepIds,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The placeholder count follows the list size, so the SQL is built and compiled on each
        // call rather than held as a shared statement. For keepIds [3, 8] the text becomes UPDATE
        // routes SET deleted = 1 WHERE id NOT IN (?,?).
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE routes SET deleted = 1 WHERE id NOT IN (");
        final int _inputSize = keepIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (Integer _item : keepIds) {
          // A null id binds SQL NULL. Under SQL's NOT IN rules, a list holding NULL is never true
          // for any other id, so such a call marks no row.
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex++;
        }
        __db.beginTransaction();
        try {
          // This only sets the flag and keeps the rows. Nothing in this class clears the flag
          // except an upsert of the same id with deleted false.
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
  public Object deleteVehicleKeysExcept(final List<Integer> keepKeys,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Unlike markDeletedExcept, this removes rows, and it matches on vehicle_id alone. A kept
        // vehicle id therefore keeps its keys under every route, and a dropped one loses them
        // under every route.
        _stringBuilder.append("DELETE FROM vehicle_keys WHERE vehicle_id NOT IN (");
        final int _inputSize = keepKeys.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // Values are bound in list order from index 1, matching the placeholders appended above. A
        // null entry binds NULL with the same NOT IN effect as in markDeletedExcept.
        for (Integer _item : keepKeys) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex++;
        }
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
  public Flow<List<RouteEntity>> observeActive() {
    // Soft-deleted rows are filtered out here, and the rest come back sorted by name.
    final String _sql = "SELECT * FROM routes WHERE deleted = 0 ORDER BY name";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false flag means the read is not wrapped in a transaction. Naming routes makes the Flow
    // re-run the query and emit a fresh list after each write to that table.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"routes"}, new Callable<List<RouteEntity>>() {
      @Override
      @NonNull
      public List<RouteEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfFareAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "fare_amount");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          // The list is sized from the cursor count so it does not grow while rows are copied.
          final List<RouteEntity> _result = new ArrayList<RouteEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RouteEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final Integer _tmpFareAmount;
            if (_cursor.isNull(_cursorIndexOfFareAmount)) {
              _tmpFareAmount = null;
            } else {
              _tmpFareAmount = _cursor.getInt(_cursorIndexOfFareAmount);
            }
            final boolean _tmpDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp != 0;
            _item = new RouteEntity(_tmpId,_tmpName,_tmpFareAmount,_tmpDeleted);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The same acquired query serves every emission, so it goes back to Room's pool only when
      // this callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<RouteEntity>> observeAll() {
    // Same mapping as observeActive but with deleted rows included, still sorted by name. Callers
    // tell the two kinds apart by the deleted field.
    final String _sql = "SELECT * FROM routes ORDER BY name";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"routes"}, new Callable<List<RouteEntity>>() {
      @Override
      @NonNull
      public List<RouteEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfFareAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "fare_amount");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final List<RouteEntity> _result = new ArrayList<RouteEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RouteEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final Integer _tmpFareAmount;
            if (_cursor.isNull(_cursorIndexOfFareAmount)) {
              _tmpFareAmount = null;
            } else {
              _tmpFareAmount = _cursor.getInt(_cursorIndexOfFareAmount);
            }
            final boolean _tmpDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp != 0;
            _item = new RouteEntity(_tmpId,_tmpName,_tmpFareAmount,_tmpDeleted);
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
  public Object findById(final int id, final Continuation<? super RouteEntity> $completion) {
    // There is no deleted filter, so a soft-deleted route is still returned, with deleted set to
    // true.
    final String _sql = "SELECT * FROM routes WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // The signal lets Room cancel the running query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<RouteEntity>() {
      @Override
      @Nullable
      public RouteEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfFareAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "fare_amount");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final RouteEntity _result;
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final Integer _tmpFareAmount;
            if (_cursor.isNull(_cursorIndexOfFareAmount)) {
              _tmpFareAmount = null;
            } else {
              _tmpFareAmount = _cursor.getInt(_cursorIndexOfFareAmount);
            }
            final boolean _tmpDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp != 0;
            _result = new RouteEntity(_tmpId,_tmpName,_tmpFareAmount,_tmpDeleted);
          } else {
            // An id with no row yields null rather than an exception.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // This is a one-shot query, so the statement is released right after use, unlike the
          // Flow queries that release theirs in finalize.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<VehicleKeyEntity>> observeVehicleKeys() {
    // There is no ORDER BY, so list order is whatever SQLite returns and should not be relied on.
    final String _sql = "SELECT * FROM vehicle_keys";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"vehicle_keys"}, new Callable<List<VehicleKeyEntity>>() {
      @Override
      @NonNull
      public List<VehicleKeyEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRouteId = CursorUtil.getColumnIndexOrThrow(_cursor, "route_id");
          final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicle_id");
          final int _cursorIndexOfBusKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "bus_key_hex");
          final List<VehicleKeyEntity> _result = new ArrayList<VehicleKeyEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VehicleKeyEntity _item;
            final int _tmpRouteId;
            _tmpRouteId = _cursor.getInt(_cursorIndexOfRouteId);
            final int _tmpVehicleId;
            _tmpVehicleId = _cursor.getInt(_cursorIndexOfVehicleId);
            final String _tmpBusKeyHex;
            _tmpBusKeyHex = _cursor.getString(_cursorIndexOfBusKeyHex);
            _item = new VehicleKeyEntity(_tmpRouteId,_tmpVehicleId,_tmpBusKeyHex);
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

  // Empty because every mapped column is a primitive, boxed number, boolean or String that needs
  // no custom type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
