package com.oblaria.microbus.trip

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Schema migrations for the trip database; [ALL] lists every migration.
 *
 * ## v9 → v10
 *
 *   - round_trips:          + bus_id, driver_phone
 *   - trip_payments:        + bus_id, phone_last4
 *   - passenger_payments:   + server_status
 *   - new: passenger_account, driver_withdrawal_intents
 *   - routes:               + deleted
 *   - new table: vehicle_keys
 */
object Migrations {
    /**
     * Statements run in list order; each index is created after the column it covers.
     */
    val SQL_9_10 = listOf(
        // round_trips new columns
        "ALTER TABLE round_trips ADD COLUMN bus_id INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE round_trips ADD COLUMN driver_phone TEXT NOT NULL DEFAULT ''",
        "CREATE INDEX IF NOT EXISTS index_round_trips_bus_id ON round_trips (bus_id)",
        // trip_payments new columns
        "ALTER TABLE trip_payments ADD COLUMN bus_id INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE trip_payments ADD COLUMN phone_last4 TEXT",
        "CREATE INDEX IF NOT EXISTS index_trip_payments_bus_id ON trip_payments (bus_id)",
        // passenger_payments new column
        "ALTER TABLE passenger_payments ADD COLUMN server_status TEXT",
        // new tables — definitions must match Room's exactly (column order,
        // NOT NULL, DEFAULT, PRIMARY KEY) or Room rejects the migration
        // result at first open with a schema-mismatch error.
        """CREATE TABLE IF NOT EXISTS passenger_account (
            phone TEXT NOT NULL,
            server_available INTEGER NOT NULL,
            adopted_at_ms INTEGER NOT NULL,
            PRIMARY KEY(phone))""",
        """CREATE TABLE IF NOT EXISTS driver_withdrawal_intents (
            bus_id INTEGER NOT NULL,
            client_request_id TEXT NOT NULL,
            created_at_ms INTEGER NOT NULL,
            PRIMARY KEY(bus_id))""",
        // Route cache: soft-delete support
        "ALTER TABLE routes ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0",
        // Vehicle bus keys
        """CREATE TABLE IF NOT EXISTS vehicle_keys (
            route_id INTEGER NOT NULL,
            vehicle_id INTEGER NOT NULL,
            bus_key_hex TEXT NOT NULL,
            PRIMARY KEY(route_id, vehicle_id))""",
    )

    /**
     * Moves the schema from version 9 to 10 only; a database at another version needs its own
     * migration.
     */
    val MIGRATION_9_10 = object : Migration(9, 10) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Any failing statement throws and aborts the migration, leaving the database unopened
            // at version 10.
            for (sql in SQL_9_10) db.execSQL(sql)
        }
    }

    /**
     * Register new migrations here, or Room cannot upgrade past the missing step.
     */
    val ALL: Array<Migration> = arrayOf(MIGRATION_9_10)
}
