/*
 * Runs MainActivity under Robolectric against BackendStub and checks two start-up paths. In the
 * first, a different phone logs in while the previous account still has an unsynced payment row.
 * In the second, an update policy learnt from an earlier online call must still block the app
 * after the server stops and UpdateGate's in-memory prefs are cleared. Each test starts with
 * StandIns.freshApp and ends with LocalDataCleaner.wipeAll, so rows and session from one test do
 * not reach the next.
 */
package com.oblaria.microbus.sync

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.oblaria.microbus.MainActivity
import com.oblaria.microbus.Screen
import com.oblaria.microbus.StandIns
import com.oblaria.microbus.core.S
import com.oblaria.microbus.core.formatSypNumber
import com.oblaria.microbus.net.BackendClient
import com.oblaria.microbus.net.UpdatePolicy
import com.oblaria.microbus.repo.AuthRepository
import com.oblaria.microbus.repo.LocalDataCleaner
import com.oblaria.microbus.session.Session
import com.oblaria.microbus.session.UpdateGate
import com.oblaria.microbus.stubs.BackendStub
import com.oblaria.microbus.trip.PassengerPaymentEntity
import com.oblaria.microbus.trip.TripDatabase
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The app's background and account jobs as MainActivity joins them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppSyncTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * This is a getter rather than a stored value, so each use calls TripDatabase.get(app) again
     * instead of keeping one DAO for the life of the test object.
     */
    private val payments get() = TripDatabase.get(app).passengerPaymentDao()

    @Before fun setUp() {
        StandIns.freshApp(app)
    }

    @After fun clean() = runBlocking { LocalDataCleaner.wipeAll(app) }

    private fun launch(phone: String? = null): Screen {
        // Signing in happens before the activity is built, so MainActivity is created with that
        // session already in place; with a null phone nothing is signed in here.
        phone?.let(StandIns::signIn)
        return Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }

    /** A payment row of [phone] that the server has not taken (no packet to send). */
    private fun unsyncedRow(phone: String) = runBlocking {
        payments.insert(PassengerPaymentEntity(phone = phone, timestampMs = 1L, tsSeconds = 1, amount = 3000,
            routeId = 12, vehicleId = 3, status = "confirmed"))
    }

    @Test fun aBlockedWipeAtLoginIsToldAndTheRowsKept() {
        StandIns.signIn("0944000315")
        unsyncedRow("0944000315")
        // The session is cleared after the row is written, so the launch below waits for the phone
        // prompt while 0944000315's unsynced row is still in the database.
        Session.clear()
        val screen = launch().waitFor(S.loginPhonePrompt)
        screen.type("0944000316").click(S.loginSendOtp).waitFor(S.loginOtpPrompt)
        screen.type(BackendStub.lastOtp("0944000316")).click(S.loginVerify).waitFor(S.balance, 15_000)
        // The blocked wipe must be shown as a toast and also consumed by the app: the old phone's
        // row is still counted as unsynced, and consumeBlockedWipe has nothing left to hand out.
        assertTrue(ShadowToast.showedToast(S.signOutUnsyncedTitle))
        assertEquals(1, runBlocking { payments.countUnsynced("0944000315") })
        assertEquals(null, AuthRepository.consumeBlockedWipe())
    }

    @Test fun anUpdatePolicyAboveTheAppStillGatesAfterARestartWhileOffline() {
        // Reflection reaches UpdateGate's static prefs field so the test can null it, which
        // imitates a process that starts without the prefs loaded.
        val prefsField = UpdateGate::class.java.getDeclaredField("prefs").apply { isAccessible = true }
        prefsField.set(null, null)
        UpdateGate.bind(app)
        try {
            BackendStub.setPolicy(5, "https://transit-app.example/v5")
            // BackendStub's request-otp reply carries the current policy under update, so this
            // call is how the app learns minVersionCode 5 while the server is still reachable.
            runBlocking { AuthRepository.requestOtp("0944000320") }
            BackendStub.stop()
            prefsField.set(null, null)            // a new process: nothing in memory, the stored policy on disk
            // Observing UpdatePolicy.none must not lift the gate: the screen still asks for
            // version 5 over the running 2, which comes from what was stored before the restart.
            UpdateGate.observe(UpdatePolicy.none)
            val screen = launch().waitFor(S.updateRequiredTitle)
            assertTrue(screen.has(S.updateDownload))
            assertTrue(screen.has(S.updateVersionLine(2, 5)))
        } finally {
            // The finally block restarts the server and restores policy 1 with its download URL so
            // later tests are not gated. BackendStub keeps its state across stop and start, so the
            // policy has to be set back explicitly.
            BackendStub.start()
            BackendStub.setPolicy(1, "https://transit-app.example/download")
            UpdateGate.observe(UpdatePolicy.none)
        }
    }
}
