/*
 * Exercises the driver's withdrawal flow in two ways: through MainActivity under Robolectric, and
 * through WithdrawViewModel directly, with BackendStub answering the backend calls. setUp first
 * stops the event stream and BLE session, wipes local data and turns on radio, permissions and
 * location. It then starts SyncEngine, so each test begins from an empty local store.
 * driverWithAFare gives the signed-in driver's bus one claimable fare on the server by uploading a
 * signed passenger payment. request taps through the confirm dialog and reads the resulting
 * pending row from WithdrawalRepository. Waits either go through Screen or through the local
 * waitFor, which idles the main looper between checks.
 */
package com.oblaria.microbus.driver

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.location.LocationManager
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
import com.oblaria.microbus.ble.BlePermissions
import com.oblaria.microbus.ble.DriverBleSession
import com.oblaria.microbus.core.PaymentPacket
import com.oblaria.microbus.core.S
import com.oblaria.microbus.core.formatSyp
import com.oblaria.microbus.core.formatSypNumber
import com.oblaria.microbus.net.BackendApi
import com.oblaria.microbus.net.BackendClient
import com.oblaria.microbus.net.EventStream
import com.oblaria.microbus.net.NetResult
import com.oblaria.microbus.net.WithdrawalRequest
import com.oblaria.microbus.repo.LocalDataCleaner
import com.oblaria.microbus.repo.SyncEngine
import com.oblaria.microbus.repo.WithdrawalRepository
import com.oblaria.microbus.session.Session
import com.oblaria.microbus.stubs.BackendStub
import com.oblaria.microbus.trip.DriverWithdrawalEntity
import com.oblaria.microbus.trip.TripDatabase
import com.oblaria.microbus.trip.TripRepository
import com.oblaria.microbus.ui.withdraw.WithdrawAction
import com.oblaria.microbus.ui.withdraw.WithdrawViewModel
import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The driver's withdrawals against the stand-in: screen, request, cancel, decision, history. */
@RunWith(RobolectricTestRunner::class)
class WithdrawJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use resolves WithdrawalRepository.get(app) again instead of keeping the
     * instance seen when the test object was built.
     */
    private val repo get() = WithdrawalRepository.get(app)

    /**
     * The steps run in order: background producers are stopped first, then local data is wiped,
     * then the BLE prerequisites are granted, and SyncEngine is started last.
     */
    @Before fun setUp() {
        StandIns.start()
        StandIns.bindSession(app)
        EventStream.stop()
        DriverBleSession.dispose()
        runBlocking { LocalDataCleaner.wipeAll(app) }
        repo.forgetAckSeeding()
        // Grants the permissions, enables the adapter and turns location on, so the driver's BLE
        // requirements all hold before any screen opens.
        shadowOf(app).grantPermissions(*BlePermissions.required)
        BluetoothAdapter.getDefaultAdapter().enable()
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        SyncEngine.start(app)
    }

    /**
     * withdrawScreenShowsClaimableCountAndUnsentFares stops BackendStub, so it is started again
     * here for the tests that follow.
     */
    @After fun tearDown() {
        BackendStub.start()
    }

    /** Signs [driver] in with earlier decisions of its bus already seen, and one fare claimable. */
    private fun driverWithAFare(driver: String, bus: Int, route: Int, fare: Int) = runBlocking {
        StandIns.signIn(driver)
        // Pulls the bus's withdrawals and acknowledges every decided one, so approvals or
        // rejections left by earlier tests on the same bus do not appear as new decisions.
        repo.pullAll(bus)
        repo.observeHistory(bus).first().filter { it.status != "pending" }.forEach { repo.acknowledgeDecision(it.id) }
        // Logs in as a passenger through the OTP that BackendStub issued, only to obtain a wallet
        // key and id for signing a fare.
        BackendClient.requestOtp("0944000002")
        val r = (BackendClient.verifyOtp("0944000002", BackendStub.lastOtp("0944000002")) as NetResult.Ok).value
        // Each call subtracts a larger count from the current second, so no two packets share a
        // timestamp. For example, the first call uses now minus 1 and the second uses now minus 2.
        // paid lives in the companion, so it keeps counting across test instances.
        val ts = (System.currentTimeMillis() / 1000).toInt() - (++paid)
        val p = PaymentPacket.build(Session.hexToBytes(r.walletKeyHex!!), Session.hexToBytes(r.walletIdHex!!), route, bus, fare, ts)
        // Uploads the Base64-encoded packet for the bus. The driver record fetched afterwards
        // carries the totalClaimable and claimableCount that the screen tests compare against.
        BackendClient.syncDriver(listOf(Base64.getEncoder().encodeToString(p.encode())))
        (BackendClient.getDriver(bus) as NetResult.Ok).value
    }

    /**
     * Set only by launch, so back must not be called before a screen has been launched.
     */
    private lateinit var activity: MainActivity

    /**
     * setup() takes the activity through create, start and resume before it is wrapped for text
     * lookups.
     */
    private fun launch() = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity = it })

    private fun back(s: Screen) = s.also { activity.onBackPressedDispatcher.onBackPressed() }.settle()

    /** Clicks [text] in the open dialog, whose confirm button carries the same words as the screen's. */
    private fun clickInDialog(s: Screen, text: String): Screen {
        // Takes the last root view registered with the window manager, which is the dialog when it
        // was the most recent window to open.
        val wmg = WindowManagerGlobal.getInstance()
        val dialog = wmg.viewRootNames.mapNotNull { wmg.getRootView(it) }.last()
        // Searches depth-first for the first view that is a Compose root, since the dialog's
        // Compose content sits somewhere below its window root.
        fun root(v: View): RootForTest? = v as? RootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        // Matches a clickable merged node whose text equals the wording exactly. Searching inside
        // the dialog keeps the screen's own button, which carries the same words, out of the
        // match; first throws if no such node exists.
        val node = root(dialog)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).first { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null &&
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        }
        // Calls the click action directly instead of dispatching a touch event.
        node.config[SemanticsActions.OnClick].action!!()
        return s.settle()
    }

    private fun request(s: Screen): DriverWithdrawalEntity {
        s.click(S.withdrawRequestBtn).settle()
        clickInDialog(s, S.withdrawRequestBtn).waitFor(S.withdrawPendingTitle)
        // checkNotNull fails the test if the request left no pending row for the signed-in bus.
        return runBlocking { checkNotNull(repo.observePending(Session.info.busId!!).first()) }
    }

    /**
     * The cast throws if the server call did not succeed, which ends the test at that point.
     */
    private fun mine() = runBlocking { (BackendClient.listMyWithdrawals() as NetResult.Ok).value }

    @Test fun withdrawScreenShowsClaimableCountAndUnsentFares() {
        val state = driverWithAFare("0933000005", 5, 12, 3000)
        val s = launch().waitFor(S.withdraw).click(S.withdraw).waitFor(S.withdrawCount)
        // The claimable total appears in number format, and the count appears as plain digits.
        s.waitFor(formatSypNumber(state.totalClaimable)).waitFor(state.claimableCount.toString())

        // With the server stopped, the payment recorded next cannot sync, so the screen must count
        // it as unsent: one fare of 3000.
        BackendStub.stop()
        runBlocking {
            val trips = TripRepository.get(app)
            val trip = trips.startTrip(routeId = 12, vehicleId = 5)
            trips.recordPayment(trip.id, System.currentTimeMillis(), byteArrayOf(0, 0, 0, 1), 3000, 12, "AA==")
        }
        s.waitFor(S.unsentFaresLine(1, formatSyp(3000)))
    }

    @Test fun requestShowsPendingAndCancelClearsIt() {
        driverWithAFare("0933000005", 5, 12, 3000)
        val before = mine().withdrawals.size
        val s = launch().click(S.settings).click(S.withdraw).waitFor(S.withdrawCount)
        val pending = request(s)
        assertEquals(before + 1, mine().withdrawals.size)
        assertEquals(pending.id, mine().pending?.id)
        // After the request no withdrawal intent remains stored for bus 5.
        runBlocking { assertNull(TripDatabase.get(app).driverWithdrawalDao().getIntent(5)) }

        s.click(S.withdrawCancelBtn).waitFor(S.withdrawRequestBtn)
        assertFalse(s.has(S.withdrawPendingTitle))
        // Cancelling changes the server's record to cancelled instead of removing it.
        assertEquals("cancelled", mine().withdrawals.first { it.id == pending.id }.status)
    }

    @Test fun approvalReachesBothScreensAndStaysGoneOnceDismissedAndHistoryListsIt() {
        driverWithAFare("0933000007", 7, 27, 2500)
        val s = launch().click(S.withdraw).waitFor(S.withdrawCount)
        // The pause lets the sync triggered by the request finish before the server approves.
        val w = request(s).also { s.settle(1_500) }
        BackendStub.approveWithdrawal(w.id, "ok")
        s.waitFor(S.withdrawApprovedTitle, 15_000)
        assertFalse(s.has(S.withdrawPendingTitle))

        back(s).waitFor(S.withdrawDecisionApprovedBanner)
        // The approved banner reopens the decision; dismissing it and then syncing must not bring
        // it back.
        s.click(S.withdrawDecisionApprovedBanner).waitFor(S.withdrawApprovedTitle).click(S.withdrawDismiss).settle(500)
        s.click(S.syncNow).settle(1_000)
        assertFalse(s.has(S.withdrawApprovedTitle))
        back(s).settle(500)
        assertFalse(s.has(S.withdrawDecisionApprovedBanner))

        // The history lists the approved withdrawal under today, with the fare count it covered.
        s.click(S.settings).click(S.withdrawHistoryTitle).waitFor(S.withdrawStatusApproved)
        s.waitFor(S.today).waitFor(S.withdrawalCount(w.fareCount))
    }

    @Test fun rejectionShowsItsNoteAndACancelThatConflictsShowsNoMessage() {
        driverWithAFare("0933000005", 5, 12, 3000)
        val vm = WithdrawViewModel(app)
        waitFor { vm.state.value.loaded }
        vm.requestWithdrawal()
        waitFor { vm.state.value.pending != null }
        Thread.sleep(1_500) // the sync the request asked for has run
        // The server rejects the withdrawal while the view model still holds it as pending,
        // because no sync has run since.
        BackendStub.rejectWithdrawal(vm.state.value.pending!!.id, "صورة غير واضحة")

        assertNotNull(vm.state.value.pending)
        // The cancel reaches a withdrawal the server has already decided. The view model must then
        // show the rejection and its note, and no message.
        vm.cancelWithdrawal()
        waitFor { vm.state.value.lastDecision != null && vm.state.value.pending == null }
        assertNull(vm.state.value.message)
        assertEquals("rejected", vm.state.value.lastDecision!!.status)
        assertEquals("صورة غير واضحة", vm.state.value.lastDecision!!.decisionNote)
    }

    @Test fun eachRequestOutcomeShowsItsMessage() {
        StandIns.signIn("0933000005")
        // Each result is paired with the message the view model must show; the 409 answer expects
        // no message at all.
        val answers = listOf(
            NetResult.ServerError(400, """{"error":"noFaresToWithdraw"}""") to S.withdrawNothing,
            NetResult.ServerError(409, """{"error":"withdrawalPending"}""") to null,
            NetResult.ServerError(429, null) to S.retry,
            NetResult.NetworkError(IOException("down")) to S.withdrawNeedsOnline,
            NetResult.ServerError(503, null) to S.retry,
        )
        // Read by the api object on every call, so changing it before each request changes the
        // reply.
        var answer: NetResult<WithdrawalRequest> = answers[0].first
        // Every BackendApi call is delegated to BackendClient except these two. The empty
        // withdrawal list keeps a pending request from loading into the view model.
        val api = object : BackendApi by BackendClient {
            override suspend fun requestWithdrawal(clientRequestId: String) = answer
            override suspend fun listMyWithdrawals() = NetResult.Ok(com.oblaria.microbus.net.MyWithdrawals(null, emptyList()))
        }
        // Replaces the repository singleton through its static instance field so the view model
        // uses the scripted api. The finally block puts the original back even if an assertion
        // fails.
        val field = WithdrawalRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }
        val shipped = field.get(null)
        field.set(null, WithdrawalRepository(TripDatabase.get(app).driverWithdrawalDao(), api))
        try {
            val vm = WithdrawViewModel(app)
            for ((result, message) in answers) {
                answer = result
                vm.requestWithdrawal()
                // Waiting for Idle ensures each request has finished before its message is
                // checked; the result's text labels a failed assertion.
                waitFor { vm.state.value.action == WithdrawAction.Idle }
                assertEquals("$result", message, vm.state.value.message)
            }
        } finally {
            field.set(null, shipped)
        }
    }

    /**
     * Polls every 20 ms and idles the main looper between checks, so posted work keeps running.
     * After 20 s by default it throws "timed out".
     */
    private fun waitFor(timeoutMs: Long = 20_000, ok: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!ok()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Shared across test instances because JUnit creates a new instance for each test.
     */
    private companion object { var paid = 0 }
}
