/*
 * Exercises SyncEngine, BackoffPolicy, ConnectivityWatcher and AuthRepository's check on an
 * account change under Robolectric, with BackendStub as the server. Private state of these objects
 * (retryJob, mutex, catalogRefreshedAt, registered, validated) is read and written by reflection.
 * This lets the tests see scheduled retries and move clocks back without waiting. Several tests
 * first let the pass started by login finish, since a pass still running would race with the clock
 * changes and counts that follow.
 */
package com.oblaria.microbus.sync

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.oblaria.microbus.StandIns
import com.oblaria.microbus.net.ConnectivityWatcher
import com.oblaria.microbus.repo.AuthRepository
import com.oblaria.microbus.repo.BackoffPolicy
import com.oblaria.microbus.repo.LocalDataCleaner
import com.oblaria.microbus.repo.SyncEngine
import com.oblaria.microbus.session.Session
import com.oblaria.microbus.session.UpdateGate
import com.oblaria.microbus.stubs.BackendStub
import com.oblaria.microbus.trip.PassengerPaymentEntity
import com.oblaria.microbus.trip.TripDatabase
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The sync engine's passes, retries and triggers, and the account-change wipe, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SyncEngineTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val db get() = TripDatabase.get(app)

    /**
     * Kotlin keeps the properties of an object declaration as static fields of its class, so
     * set(null) and get(null) reach them; owner only supplies that class.
     */
    private fun setField(owner: Any, name: String, value: Any?) =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

    private fun getField(owner: Any, name: String): Any? =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(null)

    /** A fresh app (StandIns.freshApp) with [phone] signed in. */
    private fun signedIn(phone: String) {
        StandIns.freshApp(app)
        SyncEngine.start(app)
        StandIns.signIn(phone)
    }

    @After fun clean() = runBlocking { LocalDataCleaner.wipeAll(app) }

    private fun syncNow() = runBlocking { SyncEngine.syncNow() }

    /**
     * Polls check every 50 ms for up to 15 s and fails with the named condition once the deadline
     * passes. It is used for work the engine starts on its own rather than through syncNow.
     */
    private fun await(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!check()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        }
    }

    /**
     * Takes one snapshot of the observing flow with first() and returns the amounts of the top-ups
     * stored locally for phone.
     */
    private fun topups(phone: String) = runBlocking { db.passengerTopupDao().observeForPhone(phone).first().map { it.amount } }

    @Test fun failedPassesQueueOneRetryByBackoffAndASuccessClearsIt() {
        signedIn("0944000301")
        BackendStub.topup("0944000301", 1200)
        assertTrue(syncNow())
        assertEquals(listOf(1200), topups("0944000301"))

        ShadowLog.clear()
        // With the server stopped, each pass fails. The first failure schedules a retry job, and
        // the second failure replaces it, which is why the first job ends up cancelled.
        BackendStub.stop()
        val first: Job
        try {
            assertFalse(syncNow())
            first = getField(SyncEngine, "retryJob") as Job
            assertFalse(syncNow())
        } finally {
            BackendStub.start()
        }
        val retry = getField(SyncEngine, "retryJob") as Job
        assertTrue(first.isCancelled)
        assertTrue(retry.isActive)
        val logged = ShadowLog.getLogsForTag("SyncEngine").map { it.msg }
        // The delays follow BackoffPolicy: one failure in a row gives 30 s and two give 60 s.
        assertTrue(logged.toString(), "sync failed (1 in a row) — retrying in 30s" in logged)
        assertTrue(logged.toString(), "sync failed (2 in a row) — retrying in 60s" in logged)

        // A successful pass cancels the pending retry and sets retryJob back to null.
        assertTrue(syncNow())
        assertTrue(retry.isCancelled)
        assertNull(getField(SyncEngine, "retryJob"))
    }

    @Test fun backoffDoublesFromThirtySecondsUpToTenMinutes() {
        val b = BackoffPolicy()
        // delayMs(n) is 0 when there are no failures and 30_000 × 2^(n−1) after that, capped at
        // 600_000. For example, n=5 gives 480_000, while n=6 would give 960_000 and is capped, and
        // n=40 still gives 600_000.
        assertEquals(listOf(0L, 30_000L, 60_000L, 120_000L, 240_000L, 480_000L, 600_000L, 600_000L),
            listOf(0, 1, 2, 3, 4, 5, 6, 40).map(b::delayMs))
    }

    @Test fun aTokenNearExpiryIsRefreshedFirstAndTheCatalogIsReadAtMostEverySixHours() {
        val phone = "0944000302"
        BackendStub.start()
        BackendStub.topup(phone, 300)
        signedIn(phone)
        // The login's own pass runs on its own; let it finish before the clocks are moved.
        await("the login's pass") { topups(phone) == listOf(300) && !(getField(SyncEngine, "mutex") as Mutex).isLocked }
        val prefs = app.getSharedPreferences("microbus.auth", 0)
        try {
            val oldToken = Session.info.token
            // Setting expires_at one hour ahead makes the stored token near expiry, so the next
            // pass must refresh it first; the changed token proves that it did.
            prefs.edit().putLong("expires_at", System.currentTimeMillis() + 3_600_000).commit()
            // A catalogRefreshedAt of 0 makes the catalog read overdue, so this pass fetches it
            // and picks up the policy 2 set next.
            setField(SyncEngine, "catalogRefreshedAt", 0L)
            BackendStub.setPolicy(2, null)
            assertTrue(syncNow())
            assertNotEquals(oldToken, Session.info.token)
            assertEquals(2, UpdateGate.policy.minVersionCode)

            // The last read is now within six hours, so this pass skips the catalog; the lowered
            // policy 1 stays unseen and 2 remains.
            BackendStub.setPolicy(1, null)
            assertTrue(syncNow())
            assertEquals(2, UpdateGate.policy.minVersionCode)

            // Six hours and one millisecond ago puts the last read just past the limit, so this
            // pass reads the catalog again and takes policy 1.
            setField(SyncEngine, "catalogRefreshedAt", System.currentTimeMillis() - 6 * 3_600_000L - 1)
            assertTrue(syncNow())
            assertEquals(1, UpdateGate.policy.minVersionCode)
        } finally {
            BackendStub.setPolicy(1, "https://transit-app.example/download")
        }
    }

    @Test fun aValidatedNetworkSetsOnlineAndSyncsAndLosingItClearsOnline() {
        val phone = "0944000303"
        BackendStub.start()
        BackendStub.topup(phone, 100)
        signedIn(phone)
        await("the login's pass") { topups(phone) == listOf(100) }
        BackendStub.topup(phone, 700)

        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Resetting registered and validated lets bind register a fresh callback with the shadow
        // ConnectivityManager. Calling recompute on the empty set first makes online start false.
        setField(ConnectivityWatcher, "registered", false)
        (getField(ConnectivityWatcher, "validated") as MutableSet<*>).clear()
        ConnectivityWatcher.recompute()
        ConnectivityWatcher.bind(app)
        assertFalse(ConnectivityWatcher.online.value)

        // Network 301 is given INTERNET and VALIDATED capabilities before onAvailable is
        // delivered, which is the combination expected to set online.
        val net = ShadowNetwork.newInstance(301)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(net, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(net) }
        assertTrue(ConnectivityWatcher.online.value)
        // The 700 top-up was added after the login pass, so seeing both 100 and 700 shows that
        // coming online started a pass of its own.
        await("the pass that coming online triggers") { topups(phone).sorted() == listOf(100, 700) }

        shadowOf(cm).networkCallbacks.forEach { it.onLost(net) }
        assertFalse(ConnectivityWatcher.online.value)
    }

    @Test fun anotherPhoneWipesThePreviousAccountsRowsUnlessOneIsUnsynced() {
        val payments = db.passengerPaymentDao()
        fun row(phone: String, syncedAt: Long?) = runBlocking {
            payments.insert(PassengerPaymentEntity(phone = phone, timestampMs = 1L, tsSeconds = 1, amount = 3000,
                routeId = 12, vehicleId = 3, status = "confirmed", syncedAt = syncedAt))
        }
        signedIn("0944000304")
        // A syncedAt of 5 marks the row as taken by the server, so signing in with 0944000305 may
        // wipe it, and no blocked result is left.
        row("0944000304", syncedAt = 5L)
        StandIns.signIn("0944000305")
        assertEquals(0, runBlocking { payments.observeForPhone("0944000304").first().size })
        assertNull(AuthRepository.consumeBlockedWipe())

        // A null syncedAt makes this row unsynced. The switch to 0944000306 therefore keeps it and
        // leaves BlockedUnsynced(1, "0944000305"), which consumeBlockedWipe hands out exactly
        // once.
        row("0944000305", syncedAt = null)
        StandIns.signIn("0944000306")
        assertEquals(1, runBlocking { payments.countUnsynced("0944000305") })
        assertEquals(LocalDataCleaner.WipeResult.BlockedUnsynced(1, "0944000305"), AuthRepository.consumeBlockedWipe())
        assertNull(AuthRepository.consumeBlockedWipe())
    }
}
