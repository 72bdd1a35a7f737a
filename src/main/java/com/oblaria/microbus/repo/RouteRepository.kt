package com.oblaria.microbus.repo

import android.content.Context
import android.util.Log
import com.oblaria.microbus.core.vehicleKeyId
import com.oblaria.microbus.net.RouteCatalogEntry
import com.oblaria.microbus.session.Session
import com.oblaria.microbus.trip.RouteDao
import com.oblaria.microbus.trip.RouteEntity
import com.oblaria.microbus.trip.TripDatabase
import com.oblaria.microbus.trip.VehicleKeyEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RouteRepository(private val dao: RouteDao) {

    private val tag = "RouteRepo"

    fun observeAll(): Flow<List<RouteEntity>> = dao.observeAll()

    fun observeActive(): Flow<List<RouteEntity>> = dao.observeActive()

    /** Fares of active routes keyed by route id; routes without a fare are skipped. */
    fun observeFares(): Flow<Map<Int, Int>> = dao.observeActive().map { rows ->
        rows.mapNotNull { row -> row.fareAmount?.let { row.id to it } }.toMap()
    }

    /**
     * Cached per-(route, vehicle) keys, keyed by [vehicleKeyId], as raw bytes. Rows whose
     * hex doesn't decode to a non-empty key are logged and skipped.
     */
    fun observeVehicleKeys(): Flow<Map<Int, ByteArray>> = dao.observeVehicleKeys().map { rows ->
        rows.mapNotNull { row ->
            val bytes = runCatching { Session.hexToBytes(row.busKeyHex) }.getOrNull()
            // A failed decode and an empty result are treated alike, so one corrupt row drops only
            // its own key, not the whole map.
            if (bytes == null || bytes.isEmpty()) {
                Log.w(tag, "ignoring corrupt bus key for route ${row.routeId} vehicle ${row.vehicleId}")
                null
            } else {
                vehicleKeyId(row.routeId, row.vehicleId) to bytes
            }
        }.toMap()
    }

    /**
     * Replaces the full route set with [entries]: upserts every route as active, marks
     * routes missing from the catalog deleted, and replaces the cached vehicle keys with
     * the catalog's non-blank ones.
     */
    suspend fun replaceAll(entries: List<RouteCatalogEntry>) {
        dao.upsertAll(entries.map { RouteEntity(it.id, it.name, it.fareAmount, deleted = false) })
        // Runs after the upsert, so only routes absent from this catalog are marked deleted; an
        // empty catalog marks every route deleted.
        dao.markDeletedExcept(entries.map { it.id })
        val keys = entries.flatMap { route ->
            route.vehicles.mapNotNull { vehicle ->
                if (vehicle.busKeyHex.isNotBlank()) {
                    VehicleKeyEntity(vehicle.routeId, vehicle.vehicleId, vehicle.busKeyHex)
                } else null
            }
        }
        // Upsert is skipped when no vehicle has a key, so an empty catalog never upserts an empty
        // list; stale keys are still removed on the next line.
        if (keys.isNotEmpty()) dao.upsertVehicleKeys(keys)
        // Runs after the upsert and always, so with no keys at all every cached vehicle key is
        // deleted.
        dao.deleteVehicleKeysExcept(keys.map { it.vehicleId })
    }

    companion object {
        @Volatile
        private var instance: RouteRepository? = null

        /**
         * Double-checked locking: the volatile read avoids locking once set, and the second check
         * inside the lock stops two threads each building a repository.
         */
        fun get(context: Context): RouteRepository = instance ?: synchronized(this) {
            instance ?: RouteRepository(TripDatabase.get(context).routeDao()).also { instance = it }
        }
    }
}
