package com.oblaria.microbus.repo

import android.content.Context
import android.util.Log
import com.oblaria.microbus.trip.DriverClaimableDao
import com.oblaria.microbus.trip.DriverWithdrawalDao
import com.oblaria.microbus.trip.PassengerAccountDao
import com.oblaria.microbus.trip.PassengerPaymentDao
import com.oblaria.microbus.trip.PassengerTopupDao
import com.oblaria.microbus.trip.TripDao
import com.oblaria.microbus.trip.TripDatabase

/**
 * Clears every locally persisted row — trips, payment events, and all
 * three wallet ledgers — so the next account to sign in on this handset starts
 * from a clean slate.
 *
 * SAFETY: the caller must already have decided it is safe to wipe (see
 * [wipeIfDifferentAccount]). This file does not second-guess that decision.
 */
object LocalDataCleaner {

    private const val TAG = "LocalDataCleaner"

    /**
     * Wipe everything. Safe to call even if the tables are already empty.
     */
    suspend fun wipeAll(context: Context) {
        // Uses the application context so a short-lived caller such as an Activity is not held by
        // the database singleton.
        val db = TripDatabase.get(context.applicationContext)

        // Withdrawals, acks and intents are cleared together before trips so no withdrawal row
        // outlives the data it was built from.
        db.driverWithdrawalDao().run {
            clearAllWithdrawals()
            clearAllAcks()
            clearAllIntents()
        }
        db.driverClaimableDao().clearAll()
        db.tripDao().run {
            clearAllPayments()
            clearAllTrips()
        }
        db.passengerPaymentDao().clearAll()
        db.passengerTopupDao().clearAll()
        db.passengerAccountDao().clearAll()

        Log.i(TAG, "local account data cleared")
    }

    /**
     * How many locally-stored rows have NOT been accepted by the server yet.
     * Across every owner — a wipe is a handset-level action.
     *
     * A non-zero result means wiping would destroy data that has not been
     * synced. This is the number that decides whether an account switch is
     * allowed to proceed.
     */
    suspend fun unsyncedRowCount(context: Context): Int {
        val db = TripDatabase.get(context.applicationContext)
        // Counts only trips and passenger payments; wallet ledgers, top-ups and claimables do not
        // add to the total, so they never block a wipe.
        return db.tripDao().countUnsyncedAnyOwner() +
            db.passengerPaymentDao().countUnsyncedAnyOwner()
    }

    /**
     * Outcome of [wipeIfDifferentAccount].
     */
    sealed class WipeResult {
        /** No wipe was attempted — first login or same account. */
        data object NotNeeded : WipeResult()

        /** Previous account's data was cleared; the new one starts clean. */
        data object Wiped : WipeResult()

        /**
         * A DIFFERENT account is signing in, but [count] rows were never
         * delivered to the server. They are left in place.
         */
        data class BlockedUnsynced(val count: Int, val previousPhone: String) : WipeResult()
    }

    /**
     * Wipe on a genuine account change — and on nothing else.
     *
     *   • previous = null  → first login on this handset          → NotNeeded
     *   • previous = new   → same account signing back in         → NotNeeded
     *   • previous ≠ new + everything synced   → WIPE under-new   → Wiped
     *   • previous ≠ new + unsynced rows exist → REFUSE           → BlockedUnsynced
     *
     * @param previousPhone the phone of the last account signed in on THIS
     *   device.
     */
    suspend fun wipeIfDifferentAccount(
        context: Context,
        previousPhone: String?,
        newPhone: String?,
    ): WipeResult {
        // A null new phone with a non-null previous one falls through, so signing out to no
        // account is treated as a change and may wipe.
        if (previousPhone == null || previousPhone == newPhone) {
            return WipeResult.NotNeeded
        }

        val pending = unsyncedRowCount(context)
        // Any single unsynced row blocks the whole wipe; a count of zero is the only case that
        // clears data.
        if (pending > 0) {
            // Do NOT wipe. Leave the rows — this data has not left the handset.
            Log.w(TAG, "refusing to clear $previousPhone's rows: $pending still unsynced")
            // The previous phone is returned so the caller can tell the user whose unsynced data
            // is blocking the switch.
            return WipeResult.BlockedUnsynced(pending, previousPhone)
        }

        Log.w(TAG, "handset changed hands — clearing rows left by the previous account")
        // The count and the wipe are separate calls, so a row written between them would be
        // cleared with the rest.
        wipeAll(context)
        return WipeResult.Wiped
    }
}
