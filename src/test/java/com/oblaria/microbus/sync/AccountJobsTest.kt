/*
 * Robolectric tests that drive MainActivity as a signed-in passenger against the BackendStub
 * server. They cover topups reaching the balance over the live event stream, revocation and logout
 * returning to the login prompt, and sign-out with and without unsynced payments. They also cover
 * the contact and log-export intents, and stopping and restarting EventStream. Each test starts
 * from StandIns.freshApp, opens the activity through launch or settings and drives it with Screen.
 * clean then destroys the activity, wipes local data and drains the main looper, so the next test
 * inherits a working UI dispatcher.
 */
package com.oblaria.microbus.sync

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.util.Log
import com.oblaria.microbus.MainActivity
import com.oblaria.microbus.Screen
import com.oblaria.microbus.StandIns
import com.oblaria.microbus.core.S
import com.oblaria.microbus.core.formatSypNumber
import com.oblaria.microbus.net.BackendClient
import com.oblaria.microbus.net.EventStream
import com.oblaria.microbus.repo.LocalDataCleaner
import com.oblaria.microbus.session.Session
import com.oblaria.microbus.stubs.BackendStub
import com.oblaria.microbus.trip.PassengerPaymentEntity
import com.oblaria.microbus.trip.TripDatabase
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.FixMethodOrder
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The account jobs of settings and the live stream, from a signed-in passenger, against the stand-in. */
// Tests that end the session or stop the stand-in sort last ("when..."); the stand-in stop comes last of all.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * Shared application used for the database, clipboard, package manager and the record of
     * started activities.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the DAO is looked up through TripDatabase.get on each use rather than held in a
     * field.
     */
    private val payments get() = TripDatabase.get(app).passengerPaymentDao()

    @Before fun setUp() {
        StandIns.freshApp(app)
    }

    /**
     * Closes the activity and drains the main looper before Robolectric resets it. Compose's process-wide
     * AndroidUiDispatcher.Main posts one looper message at a time; if a test ends with that message queued
     * (a state write, a Room emission from the wipe), the reset drops it and the dispatcher never runs again,
     * so every later activity of this JVM stops recomposing: no balance, clicks that navigate nowhere.
     */
    @After fun clean() {
        // Null-safe because the stream test signs in without launching an activity.
        controller?.pause()?.stop()?.destroy()
        runBlocking { LocalDataCleaner.wipeAll(app) }
        // Idles the looper in 16 ms steps with 10 ms sleeps for about 300 ms, so work posted late
        // from other threads still gets run before the reset.
        val end = System.currentTimeMillis() + 300
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); Thread.sleep(10) }
    }

    /**
     * Set by launch and used both by shown and by clean.
     */
    private var controller: ActivityController<MainActivity>? = null
    private val shown: Activity? get() = controller?.get()

    private fun launch(phone: String? = null): Screen {
        // Signs in only when a phone is given.
        phone?.let(StandIns::signIn)
        // setup() takes the activity through create, start and resume before Screen wraps it.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return Screen(shown!!)
    }

    /** A payment row of [phone] that the server has not taken (no packet to send). */
    private fun unsyncedRow(phone: String) = runBlocking {
        // No packet and no syncedAt, so countUnsynced counts it and a sync cannot send it.
        payments.insert(PassengerPaymentEntity(phone = phone, timestampMs = 1L, tsSeconds = 1, amount = 3000,
            routeId = 12, vehicleId = 3, status = "confirmed"))
    }

    /**
     * Waits for the balance first, then opens settings and waits for the sign-out entry.
     */
    private fun settings(phone: String): Screen = launch(phone).waitFor(S.balance).click(S.settings).waitFor(S.signOut)

    /** Tops [phone] up until its balance shows, so an event that left before the stream connected is made up. */
    private fun topUpUntilShown(screen: Screen, phone: String, start: Int): Int {
        var total = start
        // Up to ten topups of 1000, each given 3 s to show the running total. From start 0, a
        // first event lost before the stream connected leaves 1000 unshown, and the second round
        // shows 2000. Returns the total that was shown.
        repeat(10) {
            BackendStub.topup(phone, 1000)
            total += 1000
            val deadline = System.currentTimeMillis() + 3_000
            // Polls screen.has until the deadline; the return leaves the whole function, not just
            // this loop.
            while (System.currentTimeMillis() < deadline) if (screen.has(formatSypNumber(total))) return total
        }
        error("balance ${formatSypNumber(total)} never shown: ${screen.texts()}")
    }

    @Test fun whenTheStandInDropsTheStreamLiveEventsStillBringTheBalanceAndRevocationReturnsToLogin() {
        val phone = "0944000311"
        val screen = launch(phone).waitFor(S.balance)
        val total = topUpUntilShown(screen, phone, 0)
        // Restarting BackendStub drops the live connection. The second round, continuing from the
        // first total, shows the stream comes back.
        BackendStub.stop()
        BackendStub.start()
        topUpUntilShown(screen, phone, total)
        // Revocation must bring back the login prompt within 15 s and clear the session.
        BackendStub.revoke(phone)
        screen.waitFor(S.loginPhonePrompt, 15_000)
        assertFalse(Session.info.isAuthenticated)
    }

    @Test fun whenTheSessionIsAlsoDeadAtMeARefusedStreamSignsOut() {
        val screen = launch("0944000312").waitFor(S.balance)
        runBlocking { BackendClient.logout() }   // ends the token at the stand-in and drops the stream, no event
        // Waits longer here, 20 s, since no event announces the logout.
        screen.waitFor(S.loginPhonePrompt, 20_000)
        assertFalse(Session.info.isAuthenticated)
    }

    @Test fun signOutConfirmedLogsOutWipesAndReturnsToLogin() {
        val screen = settings("0944000313")
        // This row is already synced (syncedAt 5), so sign-out is not blocked and the wipe check
        // has a row to remove.
        runBlocking { payments.insert(PassengerPaymentEntity(phone = "0944000313", timestampMs = 1L, tsSeconds = 1,
            amount = 3000, routeId = 12, vehicleId = 3, status = "confirmed", syncedAt = 5L)) }
        // Saved before sign-out so the ended token can be tried against /v1/auth/me below; a 401
        // shows the server ended it too.
        val token = Session.info.token
        // The first click opens the confirmation and the second, on the same label, confirms it.
        screen.click(S.signOut).waitFor(S.signOutConfirm)
        screen.click(S.signOut)
        screen.waitFor(S.loginPhonePrompt, 15_000)
        assertFalse(Session.info.isAuthenticated)
        assertTrue(runBlocking { payments.observeForPhone("0944000313").first() }.isEmpty())
        val me = URL(BackendStub.url + "/v1/auth/me").openConnection() as HttpURLConnection
        me.setRequestProperty("Authorization", "Bearer $token")
        assertEquals(401, me.responseCode)
    }

    @Test fun signOutWithUnsyncedRowsIsBlockedAndSaysHowMany() {
        val screen = settings("0944000314")
        unsyncedRow("0944000314")
        screen.click(S.signOut).waitFor(S.signOutConfirm)
        screen.click(S.signOut)
        // The dialog must name a count of 1. After Sync now it closes, but the row has no packet
        // and stays unsynced, so the session survives.
        screen.waitFor(S.signOutUnsyncedBody(1), 15_000).click(S.syncNow)
        assertFalse(screen.has(S.signOutUnsyncedTitle))
        assertTrue(Session.info.isAuthenticated)
        assertEquals(1, runBlocking { payments.countUnsynced("0944000314") })
    }

    @Test fun contactUsOpensTheMailChooserOrCopiesTheAddress() {
        val screen = settings("0944000317")
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        fun copied() = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // No mail client: no chooser, the address is copied.
        screen.click(S.supportTitle)
        // Without a mail client, no activity is started.
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(ShadowToast.getTextOfLatestToast().contains(copied()))
        val noClient = copied()
        clipboard.clearPrimaryClip()

        // Registers a mail activity that handles SENDTO with mailto, so the next click takes the
        // chooser path.
        val mailApp = ComponentName("org.example.mail", "org.example.mail.Compose")
        shadowOf(app.packageManager).addActivityIfNotPresent(mailApp)
        shadowOf(app.packageManager).addIntentFilterForActivity(mailApp,
            IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
        screen.click(S.supportTitle)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(S.supportEmailIntro))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("0944000317"))
        // The mailto recipient equals the address copied in the first case.
        assertEquals(Uri.parse(mail.dataString).schemeSpecificPart, noClient)

        // With activity checks on, starting an intent that nothing resolves throws
        // ActivityNotFoundException. The expected copy shows that a failed start falls back to the
        // clipboard.
        shadowOf(app).checkActivities(true)
        screen.click(S.supportTitle)
        assertEquals(noClient, copied())
        assertTrue(ShadowToast.getTextOfLatestToast().contains(copied()))
    }

    @Test fun aStoppedStreamDispatchesNothingMoreAndARestartedOneHearsEachEventOnce() = runBlocking {
        val phone = "0944000321"
        StandIns.signIn(phone)
        val heard = CopyOnWriteArrayList<EventStream.Event>()
        // Collects on IO so the runBlocking thread stays free for the sleeps.
        // CopyOnWriteArrayList, because the collector adds while the test thread clears and reads.
        val collector = launch(Dispatchers.IO) { EventStream.events.collect { heard += it } }
        // Clears what was heard, tops up 1000, waits 1.5 s, and returns how many events arrived.
        fun heardOfATopup(): Int {
            heard.clear()
            BackendStub.topup(phone, 1000)
            Thread.sleep(1_500)
            return heard.size
        }
        EventStream.start()
        // Up to ten tries, allowing for the first connection to take a while.
        assertTrue("the stream connects", (1..10).any { heardOfATopup() > 0 })
        EventStream.stop()
        assertEquals(0, heardOfATopup())
        EventStream.start()
        // Gives the restarted stream a second to connect. Exactly one event then shows no second
        // subscription hears it twice.
        Thread.sleep(1_000)
        assertEquals(1, heardOfATopup())
        // Cancelled so runBlocking can return.
        collector.cancel()
    }

    @Test fun exportLogsSharesTheLogFile() {
        // Export relies on an executable named logcat on PATH; checking up front makes its absence
        // fail with this message.
        assertTrue("the logcat stand-in (stubs/logcat) is on PATH",
            System.getenv("PATH").orEmpty().split(File.pathSeparator).any { File(it, "logcat").canExecute() })
        val log = File("target/robolectric.log").absoluteFile
        // Emptied, then fed every Log line through ShadowLog, so the marker is the only trace of
        // this test.
        log.writeText("")
        ShadowLog.stream = java.io.PrintStream(log.outputStream(), true)
        try {
            Log.i("AppSyncTest", "marker-0944000318")
            val screen = settings("0944000318")
            screen.click(S.exportLogs)
            val chooser = shadowOf(app).nextStartedActivity
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            // Shared through the app's FileProvider authority; the last path segment names a file
            // under cache/logs.
            assertEquals("com.oblaria.microbus.fileprovider", uri.authority)
            val file = File(File(app.cacheDir, "logs"), uri.lastPathSegment!!)
            assertTrue(file.readText().contains("marker-0944000318"))
        } finally {
            // Reset in finally so later tests stop writing to this file.
            ShadowLog.stream = null
        }
    }

    @Test fun exportLogsShowsItsFailure() {
        val screen = settings("0944000319")
        // A plain file put where the logs folder belongs makes export fail, and the toast must
        // begin with exportLogsFailed.
        File(app.cacheDir, "logs").apply { deleteRecursively(); writeText("not a folder") }
        screen.click(S.exportLogs)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(S.exportLogsFailed))
    }

}
