/*
 * Builds a fresh in-memory TripDatabase for each test and wraps its TripDao in two TripRepository
 * instances. Their owner lambdas share the id 7 but give different phones, so the queries must
 * tell drivers apart by both. The tests check the per-day numbering of trips, which open trip
 * counts as active, the per-trip payment roll-ups, and the count and sum of unsent fares.
 */
package com.oblaria.microbus.trip

import androidx.room.Room
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The driver's trip queries, run on the in-memory TripDatabase through TripRepository. */
@RunWith(RobolectricTestRunner::class)
class TripDaoTest {
    private lateinit var db: TripDatabase
    private lateinit var mine: TripRepository
    private lateinit var other: TripRepository
    /**
     * Calendar.set leaves the milliseconds from getInstance unchanged, so day1 is not a whole
     * second. Steps of one hour stay on the same day, while 48 hours moves to another.
     */
    private val day1 = Calendar.getInstance().apply { set(2024, 0, 10, 9, 0, 0) }.timeInMillis
    private val hour = 3_600_000L

    @Before fun open() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), TripDatabase::class.java)
            .allowMainThreadQueries().build()
        mine = TripRepository(db.tripDao()) { TripOwner(7, "0999") }
        other = TripRepository(db.tripDao()) { TripOwner(7, "0888") }
    }

    @After fun close() = db.close()

    @Test fun tripsAreNumberedPerDriverAndDayAndTheLatestOpenOneIsActive() = runBlocking {
        val a = mine.startTrip(12, 3, day1)
        val b = mine.startTrip(12, 3, day1 + hour)
        val o = other.startTrip(12, 3, day1 + 2 * hour)
        val c = mine.startTrip(12, 3, day1 + 48 * hour)
        // a and b are mine's first and second trips on day1. o is the first trip of the other
        // phone on the same day, and c, 48 hours later, starts a new day at 1.
        assertEquals(listOf(1, 2, 1, 1), listOf(a, b, o, c).map { it.dayNumber })

        assertEquals(c.id, mine.activeTrip()?.id)
        mine.endTrip(c.id, day1 + 49 * hour)
        // With c ended, the latest trip still open is b, not a.
        assertEquals(b.id, mine.activeTrip()?.id)
        mine.endTrip(a.id, day1 + 49 * hour)
        mine.endTrip(b.id, day1 + 49 * hour)
        assertNull(mine.activeTrip())
        assertEquals(o.id, other.activeTrip()?.id)
    }

    @Test fun summariesRollUpEachTripAndUnsentCountsOnlyThisDriversPendingFares() = runBlocking {
        val wallet = byteArrayOf(1, 2, 3, 4)
        val t1 = mine.startTrip(12, 3, day1)
        val t2 = mine.startTrip(12, 3, day1 + hour)
        val o = other.startTrip(12, 3, day1)
        mine.recordPayment(t1.id, day1 + 1, wallet, 500, 12, "p1")
        mine.recordPayment(t1.id, day1 + 2, wallet, 300, 12, "p2")
        other.recordPayment(o.id, day1 + 3, wallet, 999, 12, "p3")

        val pending = db.tripDao().unsyncedPayments(7, "0999")
        assertEquals(listOf(300, 500), pending.map { it.fare }.sorted())
        // Only the 500 fare is marked synced, so mine has one unsent fare of 300. The other
        // phone's 999 fare is counted only under its own owner.
        mine.markSynced(listOf(pending.first { it.fare == 500 }.id))

        val rows = mine.observeAllTrips().first().map { listOf(it.id, it.dayNumber.toLong(), it.paymentCount.toLong(), it.totalAmount.toLong()) }
        // Trips come newest first. t1 counts both of its payments (500 + 300 = 800) whether they
        // are synced or not, and t2 has none.
        assertEquals(listOf(listOf(t2.id, 2L, 0L, 0L), listOf(t1.id, 1L, 2L, 800L)), rows)
        assertEquals(2, mine.observeTripSummary(t1.id).first()?.paymentCount)
        assertNull("another driver's trip", mine.observeTripSummary(o.id).first())
        assertEquals(UnsentSummary(1, 300), mine.observeUnsent().first())
        assertEquals(UnsentSummary(1, 999), other.observeUnsent().first())
    }
}
