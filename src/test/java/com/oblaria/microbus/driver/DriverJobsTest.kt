/*
 * Runs the driver app end to end under Robolectric against BackendStub. Each test signs in as the
 * driver, launches MainActivity and drives it through Screen, while helpers act for the host and
 * the radio. hostService runs the service the app asked for, hear hands payment frames to the
 * registered scan callbacks, and beacon verifies what the advertiser last received. State lives in
 * singletons such as DriverBleSession, the repositories and BackendStub. For that reason setUp
 * clears them before sign-in, and tearDown destroys the service and restarts BackendStub.
 */
package com.oblaria.microbus.driver

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.oblaria.microbus.MainActivity
import com.oblaria.microbus.Screen
import com.oblaria.microbus.StandIns
import com.oblaria.microbus.ble.BlePermissions
import com.oblaria.microbus.ble.DriverBleSession
import com.oblaria.microbus.ble.DriverTripService
import com.oblaria.microbus.core.PaymentPacket
import com.oblaria.microbus.core.S
import com.oblaria.microbus.core.VehicleBeaconPacket
import com.oblaria.microbus.core.formatSypNumber
import com.oblaria.microbus.net.BackendClient
import com.oblaria.microbus.net.EventStream
import com.oblaria.microbus.net.NetResult
import com.oblaria.microbus.repo.LocalDataCleaner
import com.oblaria.microbus.repo.WithdrawalRepository
import com.oblaria.microbus.session.Session
import com.oblaria.microbus.stubs.BackendStub
import com.oblaria.microbus.trip.TripRepository
import com.oblaria.microbus.ui.driver.DriverViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser

/** The driver's jobs from a logged-in start: config, trip, taking payments, trip history. */
// Tests that stop the stand-in or end the session sort last ("when..."): they leave the app signed out or backing off.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DriverJobsTest.StartingAdvertiser::class])
class DriverJobsTest {

    /** Robolectric's advertiser keeps the data but never answers; the radio reports a start. */
    @Implements(BluetoothLeAdvertiser::class)
    class StartingAdvertiser : ShadowBluetoothLeAdvertiser() {
        /**
         * The shadow records the data first. It then reports success unless silent is set, in
         * which case the app is left waiting for the radio.
         */
        @Implementation
        override fun startAdvertising(settings: AdvertiseSettings, data: AdvertiseData, callback: AdvertiseCallback) {
            super.startAdvertising(settings, data, callback)
            if (!silent) callback.onStartSuccess(settings)
        }

        /**
         * It is static and outlives a test, so setUp clears it each time.
         */
        companion object { var silent = false }
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val driver = "0933000003"
    /**
     * The bus key that beacons are verified with and that passengers' expected acks are computed
     * for. decode throws if the app signs with another key.
     */
    private val key = Session.hexToBytes("1f8336ba9ed0d26776cbaf060466511fad3cb3a139d0687d76db73904a3d0c5c")
    /**
     * Set by hostService so that tearDown can destroy a service that a failing test left running.
     */
    private var service: ServiceController<DriverTripService>? = null

    /**
     * The order matters here: BackendStub must be up and the session bound before signIn. Earlier
     * tests' streams, BLE session, rows and ack seeding are cleared first, and permissions,
     * Bluetooth and location are switched on so a trip can start.
     */
    @Before fun setUp() {
        StartingAdvertiser.silent = false
        StandIns.start()
        StandIns.bindSession(app)
        EventStream.stop()
        DriverBleSession.dispose()
        runBlocking { LocalDataCleaner.wipeAll(app) }
        WithdrawalRepository.get(app).forgetAckSeeding()
        shadowOf(app).grantPermissions(*BlePermissions.required)
        BluetoothAdapter.getDefaultAdapter().enable()
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        StandIns.signIn(driver)
    }

    @After fun tearDown() {
        service?.destroy()
        DriverBleSession.dispose()
        // Brings BackendStub back for the next test after a test that stopped it.
        BackendStub.start()
    }

    private fun launch() = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())

    /** Confirms ending the trip: the dialog's button carries the same words as the screen's. */
    private fun endTrip(s: Screen): Screen {
        s.click(S.endTrip).waitFor(S.endTripConfirmTitle)
        val wmg = WindowManagerGlobal.getInstance()
        // The dialog is taken to be the last registered view root. Only its Compose tree is
        // searched, so the same-worded button on the screen behind it cannot be hit.
        val dialog = wmg.viewRootNames.mapNotNull { wmg.getRootView(it) }.last()
        fun root(v: View): RootForTest? = v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        val node = root(dialog)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == S.confirmEndTrip } && n.config.getOrNull(SemanticsActions.OnClick) != null }
        node.config[SemanticsActions.OnClick].action!!()
        return s.waitFor(S.noActiveTripTitle)
    }

    /** The host's part of starting the service the app asked for. */
    private fun hostService(): DriverTripService {
        // nextStartedService pops the intent the app passed to startService. Robolectric does not
        // create the service itself, so it is built here and run through onCreate and
        // onStartCommand with start id 1.
        val intent = checkNotNull(shadowOf(app).nextStartedService) { "no service started" }
        assertEquals(DriverTripService::class.java.name, intent.component?.className)
        return Robolectric.buildService(DriverTripService::class.java, intent).create().startCommand(0, 1)
            .also { service = it }.get()
    }

    private fun beacon(): VehicleBeaconPacket? {
        val adv = BluetoothAdapter.getDefaultAdapter().bluetoothLeAdvertiser
        val data = shadowOf(adv).lastAdvertisingData ?: return null
        // The beacon is read from manufacturer data under id 0xFFFF. A frame that fails
        // verification throws instead of giving null.
        return VehicleBeaconPacket.decode(key, data.manufacturerSpecificData[0xFFFF])
    }

    private fun waitUntil(what: String, s: Screen, timeoutMs: Long = 20_000, ok: () -> Boolean) {
        // Settles the screen, 100 ms per round, between checks, and fails with the visible texts
        // once timeoutMs runs out.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!ok()) {
            check(System.currentTimeMillis() < deadline) { "$what: ${s.texts()}" }
            s.settle()
        }
    }

    /** A passenger's wallet as the stand-in issued it at verify-otp: key to id. */
    private fun wallet(phone: String): Pair<ByteArray, ByteArray> = runBlocking {
        BackendClient.requestOtp(phone)
        val r = (BackendClient.verifyOtp(phone, BackendStub.lastOtp(phone)) as NetResult.Ok).value
        Session.hexToBytes(r.walletKeyHex!!) to Session.hexToBytes(r.walletIdHex!!)
    }

    /**
     * The defaults match the configured bus (route 12, vehicle 3, fare 3000) and the current
     * second, so each refusal case changes one field.
     */
    private fun payment(
        phone: String = "0944000001", route: Int = 12, bus: Int = 3, fare: Int = 3000,
        ts: Int = (System.currentTimeMillis() / 1000).toInt(),
    ): PaymentPacket = wallet(phone).let { (k, id) -> PaymentPacket.build(k, id, route, bus, fare, ts) }

    /** Delivers [p] to the app's scanner as a heard advertisement (manufacturer data 0xFFFF). */
    private fun hear(p: PaymentPacket) {
        val bytes = p.encode()
        // This is a BLE AD structure. Its length byte counts the type byte and the data, 1 + 2 +
        // payload, so a 20-byte payment gives 23. Type 0xFF marks manufacturer data, followed by
        // the two id bytes 0xFFFF.
        val ad = byteArrayOf((bytes.size + 3).toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()) + bytes
        // parseFromBytes is hidden API, so it is reached through reflection to get the same
        // ScanRecord the stack would build.
        val record = ScanRecord::class.java.getDeclaredMethod("parseFromBytes", ByteArray::class.java)
            .invoke(null, ad) as ScanRecord
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val result = ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, -50, 0L)
        val callbacks = shadowOf(adapter.bluetoothLeScanner).scanCallbacks
        check(callbacks.isNotEmpty()) { "not scanning" }
        callbacks.forEach { it.onScanResult(1, result) }
    }

    private fun startTrip(s: Screen, n: Int = 1): DriverTripService {
        // Start is refused until config has synced, and the fare label marks that point, so
        // waiting for the label keeps the tap from being lost.
        s.waitFor(S.fareLabel, 20_000).click(S.startTrip).waitFor(S.tripNumber(n), 20_000)
        return hostService()
    }

    private fun tripRows() = runBlocking {
        val trip = TripRepository.get(app).activeTrip() ?: return@runBlocking emptyList()
        TripRepository.get(app).observeTripPayments(trip.id).first()
    }

    @Test fun whenConfigArrivesThroughTheDriverSyncPassStartIsUnlocked() {
        // With BackendStub down the driver has no config, so the start tap must neither open a
        // trip nor ask for the service.
        BackendStub.stop()
        val s = launch().waitFor(S.fareNotSynced)
        assertTrue(s.has(S.tripNeedsSyncHint))
        s.click(S.startTrip).settle(300)
        assertTrue(s.has(S.noActiveTripTitle))
        assertNull(shadowOf(app).nextStartedService)

        BackendStub.start()
        s.click(S.syncNow).waitFor(S.fareLabel).waitFor("3,000")
        assertFalse(s.has(S.fareNotSynced))
        assertTrue(s.texts().containsAll(listOf("3", "12")))
    }

    @Test fun tripStartsTheServiceReattachesAndEndsAfterConfirm() {
        val s = launch()
        startTrip(s)
        waitUntil("beacon", s) { DriverBleSession.state.value.isAdvertising }

        // Back on the screen with the trip open: the same trip, the service asked for again.
        val again = launch().waitFor(S.tripNumber(1))
        assertNotNull(shadowOf(app).nextStartedService)

        endTrip(again)
        assertNotNull(shadowOf(app).nextStoppedService)
        // Robolectric only records the stop request, so the test destroys the service itself
        // before checking that the BLE session is down.
        service?.destroy(); service = null
        assertFalse(DriverBleSession.state.value.running)
        assertFalse(DriverBleSession.state.value.isAdvertising)
        runBlocking { assertNull(TripRepository.get(app).activeTrip()) }

        // The next trip of the day gets the next number.
        startTrip(again, 2)
    }

    @Test fun aSecondTapWhileTheTripStartsOpensNoSecondTrip() {
        val s = launch().waitFor(S.fareLabel, 20_000)
        // A view model in its own store, outside the activity, so that two startTrip calls can be
        // made back to back without waiting on the UI.
        val store = ViewModelStore()
        val vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[DriverViewModel::class.java]
        waitUntil("configured", s) { vm.state.value.configured }
        vm.startTrip()
        vm.startTrip()
        waitUntil("started", s) { vm.state.value.activeTrip != null }
        s.settle(300)
        assertEquals(1, runBlocking { TripRepository.get(app).observeAllTrips().first() }.size)
        store.clear()
    }

    @Test fun anAcceptedPaymentIsAckedListedSyncedAndClaimable() {
        // The claimable total is read before paying, so the final check does not depend on a
        // starting balance.
        val before = runBlocking { (BackendClient.getDriver(3) as NetResult.Ok).value.totalClaimable }
        val s = launch()
        startTrip(s)
        waitUntil("beacon", s) { beacon()?.let { it.routeId == 12 && it.vehicleId == 3 && it.fare == 3000 } == true }

        val p = payment()
        hear(p)
        waitUntil("ack in beacon", s) { beacon()?.carriesAck(p.expectedAck(key)) == true }
        // The payer is listed masked down to the last four digits of 0944000001.
        s.waitFor("•••••• 0001").waitFor(S.tripPaymentsCount(1))
        s.waitFor(formatSypNumber(before + 3000), timeoutMs = 15_000)
        assertNotNull(tripRows().single().syncedAt)
        assertEquals(before + 3000, runBlocking { (BackendClient.getDriver(3) as NetResult.Ok).value.totalClaimable })
    }

    @Test fun refusedPaymentsAreNeitherAckedNorStoredAndARepeatIsOnlyReacked() {
        val s = launch()
        startTrip(s)
        waitUntil("beacon", s) { beacon() != null }
        // Ten minutes back is far beyond the 120-second tolerance.
        val now = (System.currentTimeMillis() / 1000).toInt()
        val refused = listOf(
            payment(bus = 5),                 // another bus
            payment(route = 27),              // another route
            payment(fare = 2500),             // wrong fare
            payment(ts = now - 600),          // clock skew
        )
        refused.forEach(::hear)
        s.settle(800)
        assertTrue(DriverBleSession.state.value.pendingAcks.isEmpty())
        assertTrue(tripRows().isEmpty())

        val p = payment(phone = "0944000002")
        hear(p)
        waitUntil("stored", s) { tripRows().size == 1 }
        // The ack rides three beacon ticks, then ages out.
        waitUntil("aged out", s) { DriverBleSession.state.value.pendingAcks.isEmpty() }
        waitUntil("beacon without ack", s) { beacon()?.acks?.isEmpty() == true }

        // Sent again, the same payment is recognised by its dedup key: it is acked again, but no
        // second row is written.
        hear(p)
        waitUntil("re-acked", s) { DriverBleSession.state.value.pendingAcks.any { it.ack.contentEquals(p.expectedAck(key)) } }
        s.settle(500)
        assertEquals(1, tripRows().size)
        refused.forEach { r -> assertFalse(beacon()!!.carriesAck(r.expectedAck(key))) }
    }

    @Test fun endingATripResetsItsPaymentsAndAcks() {
        val s = launch()
        startTrip(s)
        waitUntil("beacon", s) { beacon() != null }
        hear(payment())
        s.waitFor("•••••• 0001")
        endTrip(s)
        service?.destroy(); service = null
        // Ending the trip drops acks still waiting to be beaconed, so none carry over into trip 2.
        assertTrue(DriverBleSession.state.value.pendingAcks.isEmpty())

        startTrip(s, 2)
        s.waitFor(S.noTransactionsYet)
        assertFalse(s.has("•••••• 0001"))
        assertTrue(s.has(S.tripPaymentsCount(0)))
    }

    @Test fun endingATripWhileTheBeaconIsStillStartingShowsNoError() {
        // No onStartSuccess arrives, so the trip ends while the advertiser start is still pending,
        // and this must not surface as an advertise error.
        StartingAdvertiser.silent = true
        val s = launch()
        startTrip(s)
        s.settle(1_000) // the beacon loop now waits on the radio
        endTrip(s)
        service?.destroy(); service = null
        s.settle(500)
        assertNull(DriverBleSession.state.value.errorMessage)
        assertFalse(s.has(S.errAdvertiseGeneric))
    }

    /**
     * A 1200dp-tall screen gives the history list room to lay out more rows.
     */
    @Config(qualifiers = "h1200dp")
    @Test fun tripHistoryListsTripsByDayAndOpensOneWithItsPayments() {
        val s = launch()
        startTrip(s)
        waitUntil("beacon", s) { beacon() != null }
        hear(payment())
        s.waitFor("•••••• 0001")
        endTrip(s)

        // Trip history is reached through settings, and the ended trip is grouped under today with
        // its one payment of 3,000.
        s.click(S.settings).click(S.tripsHistory).waitFor(S.today)
        assertTrue(s.has(S.tripPaymentsCount(1)))
        assertTrue(s.has("3,000"))
        s.click(S.tripPaymentsCount(1)).waitFor(S.tripNumber(1)).waitFor("•••••• 0001")
        assertTrue(s.has(S.tripPaymentsTitle))
    }
}
