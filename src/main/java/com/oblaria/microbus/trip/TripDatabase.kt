/*
 * Declares the app's Room database, with nine entity tables at schema version 11 and no exported
 * schema. It exposes the DAOs and builds a single process-wide instance on first use, applying the
 * migrations from Migrations.ALL.
 */
package com.oblaria.microbus.trip

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Room matches this version against the version stored on disk. When the version is raised,
 * Migrations.ALL needs steps covering the path from older versions, or opening the database fails.
 */
@Database(
    entities = [
        TripEntity::class,
        TripPaymentEntity::class,
        RouteEntity::class,
        DriverWithdrawalEntity::class,
        DriverClaimableEntity::class,
        VehicleKeyEntity::class,
        PassengerAccountEntity::class,
        PassengerPaymentEntity::class,
        PassengerTopupEntity::class,
    ],
    version = 11,
    exportSchema = false
)
abstract class TripDatabase : RoomDatabase() {
    abstract fun tripDao(): TripDao
    abstract fun routeDao(): RouteDao
    abstract fun driverWithdrawalDao(): DriverWithdrawalDao
    abstract fun driverClaimableDao(): DriverClaimableDao
    abstract fun passengerAccountDao(): PassengerAccountDao
    abstract fun passengerPaymentDao(): PassengerPaymentDao
    abstract fun passengerTopupDao(): PassengerTopupDao

    companion object {
        @Volatile private var instance: TripDatabase? = null

        /**
         * Passing applicationContext means the singleton never holds on to an Activity context.
         */
        fun get(context: Context): TripDatabase {
            return instance ?: synchronized(this) {
                // Re-checking inside the lock stops two threads that both saw null from building
                // two databases.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    TripDatabase::class.java,
                    "trips.db"
                ).addMigrations(*Migrations.ALL).build().also { instance = it }
            }
        }
    }
}
