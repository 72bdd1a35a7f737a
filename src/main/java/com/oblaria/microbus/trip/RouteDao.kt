/*
 * A Room DAO that syncs the route list and route vehicle keys from server snapshots. It upserts
 * the incoming rows, then soft-deletes routes but hard-deletes vehicle keys that are missing from
 * the snapshot.
 */
package com.oblaria.microbus.trip

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RouteDao {

    @Query("SELECT * FROM routes WHERE deleted = 0 ORDER BY name")
    fun observeActive(): Flow<List<RouteEntity>>

    /** All routes, including soft-deleted. */
    @Query("SELECT * FROM routes ORDER BY name")
    fun observeAll(): Flow<List<RouteEntity>>

    /**
     * REPLACE overwrites the whole row, including deleted, so a soft-deleted route that reappears
     * with deleted = false becomes active again.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<RouteEntity>)

    /** Mark anything whose id is absent from the incoming server snapshot deleted. */
    @Query(
        "UPDATE routes SET deleted = 1 WHERE id NOT IN (:keepIds)"
    )
    /**
     * In SQLite, NOT IN over an empty list is true for every row, so an empty keepIds marks every
     * route deleted.
     */
    suspend fun markDeletedExcept(keepIds: List<Int>)

    @Query("SELECT * FROM routes WHERE id = :id")
    suspend fun findById(id: Int): RouteEntity?

    @Query("SELECT * FROM route_vehicles")
    fun observeVehicleKeys(): Flow<List<VehicleKeyEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertVehicleKeys(rows: List<VehicleKeyEntity>)

    /**
     * Unlike routes, missing vehicle keys are removed outright. An empty keepKeys deletes them
     * all.
     */
    @Query("DELETE FROM route_vehicles WHERE vehicle_id NOT IN (:keepKeys)")
    suspend fun deleteVehicleKeysExcept(keepKeys: List<Int>)
}
