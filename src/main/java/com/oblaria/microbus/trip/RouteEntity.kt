package com.oblaria.microbus.trip

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A named transport route with an optional fare. [deleted] marks routes
 * that are kept only as soft-deleted history.
 */
@Entity(tableName = "routes")
data class RouteEntity(
    @PrimaryKey val id: Int,
    val name: String,
    val fareAmount: Int? = null,
    val deleted: Boolean = false
)
