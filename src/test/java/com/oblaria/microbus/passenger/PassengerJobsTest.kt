/*
 * Runs the passenger's flows under Robolectric with BLE simulated. hear builds a vehicle beacon
 * signed with the route and bus key and passes it as a scan result to every registered scan
 * callback. advertised decodes the payment packet the app advertises back, as recorded by the
 * shadow advertiser. Tests drive either MainActivity through Screen or a PassengerViewModel owned
 * by a ViewModelStore that tearDown clears. setUp resets the app, starts sync, signs in and tops
 * up, so no test depends on balances left by another. settle advances virtual main-looper time
 * alongside real sleeps, which is what lets timeouts and beacon expiry happen within a test.
 */
package com.oblaria.microbus.passenger

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.oblaria.microbus.MainActivity
import com.oblaria.microbus.Screen
import com.oblaria.microbus.StandIns
import com.oblaria.microbus.core.PaymentPacket
import com.oblaria.microbus.core.S
import com.oblaria.microbus.core.VehicleBeaconPacket
import com.oblaria.microbus.core.formatSypNumber
import com.oblaria.microbus.core.vehicleKeyId
import com.oblaria.microbus.repo.LocalDataCleaner
import com.oblaria.microbus.repo.PassengerRepository
import com.oblaria.microbus.repo.RouteRepository
import com.oblaria.microbus.repo.SyncEngine
import com.oblaria.microbus.stubs.BackendStub
import com.oblaria.microbus.trip.PassengerPaymentEntity
import com.oblaria.microbus.trip.TripDatabase
import com.oblaria.microbus.ui.passenger.HistoryStatus
import com.oblaria.microbus.ui.passenger.PassengerUiState
import com.oblaria.microbus.ui.passenger.PassengerViewModel
import com.oblaria.microbus.ui.passenger.PaymentStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser
import java.time.Duration

/** The passenger's jobs from a logged-in start against the stand-in: balance, nearby buses, paying, history. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PassengerJobsTest.StartingAdvertiser::class])
class PassengerJobsTest {

    /** Robolectric's advertiser keeps the data but never answers; the radio reports a start. */
    @Implements(BluetoothLeAdvertiser::class)
    class StartingAdvertiser : ShadowBluetoothLeAdvertiser() {
        /**
         * The call to super keeps the advertised data recorded for lastAdvertisingData; reporting
         * success immediately lets the app treat advertising as started.
         */
        @Implementation
        override fun startAdvertising(settings: AdvertiseSettings, data: AdvertiseData, callback: AdvertiseCallback) {
            super.startAdvertising(settings, data, callback)
            callback.onStartSuccess(settings)
        }
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val phone = "0944000001"
    private val payments get() = TripDatabase.get(app).passengerPaymentDao()
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    /**
     * Owns every view model created through viewModel(); tearDown clears it so each one is cleared
     * after its test.
     */
    private val store = ViewModelStore()

    @Before fun setUp() {
        StandIns.freshApp(app)
        SyncEngine.start(app)
        StandIns.signIn(phone)
        // Each test stands alone: fares paid by earlier tests stay with the stand-in.
        BackendStub.topup(phone, 6000)
    }

    @After fun tearDown() {
        store.clear()
        runBlocking { LocalDataCleaner.wipeAll(app) }
    }

    // ---- radio and clock ----

    private fun settle(realMs: Long = 100, virtualStepMs: Long = 16) {
        // Always runs at least one round. Each round idles the main looper by virtualStepMs of
        // virtual time and sleeps 10 ms of real time. For example, realMs 6500 with steps of 100
        // gives at most 650 rounds, so at most 65 s of virtual time.
        val deadline = System.currentTimeMillis() + realMs
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(virtualStepMs))
            Thread.sleep(10)
        } while (System.currentTimeMillis() < deadline)
    }

    /**
     * Converts the fixed text into a lambda for the overload below.
     */
    private fun waitUntil(what: String, timeoutMs: Long = 10_000, ok: () -> Boolean) = waitUntil({ what }, timeoutMs, ok)

    /**
     * The message is built only on timeout, so it shows the state at the moment of failure.
     */
    private fun waitUntil(what: () -> String, timeoutMs: Long = 10_000, ok: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!ok()) {
            check(System.currentTimeMillis() < deadline) { what() }
            settle()
        }
    }

    private fun key(route: Int = 12, bus: Int = 3): ByteArray = runBlocking {
        // getValue throws if the catalog has no key for this route and bus, so keys must already
        // be synced, which viewModel() waits for.
        RouteRepository.get(app).observeVehicleKeys().first().getValue(vehicleKeyId(route, bus))
    }

    /** Delivers a beacon of bus [bus] on [route] to the app's scanner as a heard advertisement. */
    private fun hear(
        route: Int = 12, bus: Int = 3, fare: Int = 3000, acks: List<ByteArray> = emptyList(),
        rssi: Int = -50, key: ByteArray = key(route, bus),
    ) {
        // Builds an advertising structure: a length byte, type 0xFF for manufacturer data, the
        // two-byte company id 0xFFFF, then the packet. The length counts the type, the id and the
        // payload, so a 40-byte packet gives 43.
        val bytes = VehicleBeaconPacket.build(key, route, bus, fare, acks).encode()
        val ad = byteArrayOf((bytes.size + 3).toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()) + bytes
        // parseFromBytes is not public, so it is called through reflection to obtain a real
        // ScanRecord.
        val record = ScanRecord::class.java.getDeclaredMethod("parseFromBytes", ByteArray::class.java)
            .invoke(null, ad) as ScanRecord
        // The bus number forms the last digit of the device address, so each bus appears as its
        // own device.
        val result = ScanResult(adapter.getRemoteDevice("00:11:22:33:44:5$bus"), record, rssi, 0L)
        val callbacks = shadowOf(adapter.bluetoothLeScanner).scanCallbacks
        // Fails at once when the app has no scan running, rather than dropping the beacon
        // silently.
        check(callbacks.isNotEmpty()) { "not scanning" }
        // Callback type 1 is CALLBACK_TYPE_ALL_MATCHES; settling afterwards lets the app handle
        // the result on the main looper.
        callbacks.forEach { it.onScanResult(1, result) }
        settle()
    }

    /**
     * Returns the AdvertiseData object itself. pay and refused compare it by identity to tell
     * whether a new advertisement started.
     */
    private fun lastAdvertised() = shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData

    /** The payment packet the app advertises now. */
    private fun advertised(): PaymentPacket = PaymentPacket.decodeUnverified(
        shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData.manufacturerSpecificData[0xFFFF],
    )

    private fun bluetooth(on: Boolean) {
        if (on) adapter.enable() else adapter.disable()
        // Sends the adapter state-change broadcast explicitly after switching the adapter, so
        // receivers registered by the app learn of the change.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF))
        settle()
    }

    /** This device's payment rows (those the server restored carry no packet). */
    private fun rows() = runBlocking { payments.observeForPhone(phone).first().filter { it.packetB64 != null } }

    /** The stand-in's available balance for [phone] (after a top-up of [topup]). */
    private fun serverAvailable(topup: Int = 1) = BackendStub.topup(phone, topup).getJSONObject("balance").getInt("available")

    // ---- the view model as the passenger screen joins it ----

    private fun viewModel(): PassengerViewModel {
        val vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[PassengerViewModel::class.java]
        vm.startSession()
        // Waits until a balance, the route names and a running scan are all present, because hear
        // and the payment calls need all three.
        waitUntil("balance and catalog: ${vm.state.value}") { vm.state.value.balance > 0 && vm.state.value.routeNames.isNotEmpty() && vm.state.value.scanning }
        return vm
    }

    private val PassengerViewModel.ui: PassengerUiState get() = state.value

    /** Taps pay for [bus] and waits until it is Paying; returns the advertised packet. */
    private fun PassengerViewModel.pay(bus: Int = 3): PaymentPacket {
        val before = lastAdvertised()
        payVehicle(bus)
        // Requires a new advertising data object as well as the Paying status, so the packet
        // returned is the one this tap produced.
        waitUntil({ "paying: $ui" }) { ui.paymentStatus == PaymentStatus.Paying && lastAdvertised() !== before }
        return advertised()
    }

    /**
     * A refusal must show the message, return to Idle, start no new advertisement and leave no
     * payment row.
     */
    private fun PassengerViewModel.refused(bus: Int, message: String) {
        val before = lastAdvertised()
        payVehicle(bus)
        waitUntil({ "refused with $message: $ui" }) { ui.flashMessage?.startsWith(message) == true }
        assertEquals(PaymentStatus.Idle, ui.paymentStatus)
        assertSame(before, lastAdvertised())
        assertTrue(rows().isEmpty())
    }

    // ---- jobs through the screens ----

    @Test fun aPassengerSeesTheBalancePaysANearbyBusByTouchAndFindsItInTheHistory() {
        val available = serverAvailable(1000)
        val screen = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        screen.waitFor(S.balance).waitFor(formatSypNumber(available), 15_000)

        val route = "المزة - البرامكة"
        // A bus beacons again and again; the screen lists it once its scan is up.
        waitUntil({ "listed: ${screen.texts()}" }, 20_000) { hear(); screen.has(route) }
        screen.waitFor(route).waitFor("${S.vehicleNumberLabel} 3")
        screen.click(route).waitFor(S.confirmPayTitle).click(S.pay).waitFor(S.payInProgress)
        val packet = advertised()
        assertEquals(3000, packet.fare)
        // While the packet is being advertised, the local row stays committed.
        assertEquals("committed", rows().single().status)

        // A beacon that carries this packet's expected ack confirms the payment.
        hear(acks = listOf(packet.expectedAck(key())))
        screen.waitFor(S.paySuccessSubtitle)
        assertEquals("confirmed", rows().single().status)
        waitUntil("pushed and accepted") { rows().single().syncedAt != null }
        // The server's available balance dropped by exactly the fare once the row synced.
        assertEquals(available - 3000, serverAvailable(1) - 1)
        // The extra top-up of 1 made when reading the server balance shows on screen after the
        // next sync.
        screen.click(S.dismissOk).waitFor(formatSypNumber(available - 3000 + 1), 15_000)

        screen.click(S.settings).waitFor(S.paymentHistoryTitle).click(S.paymentHistoryTitle).waitFor(route)
        assertTrue(screen.has(formatSypNumber(3000)))
    }

    @Test fun topupHistoryListsTheStandInsTopups() {
        BackendStub.topup(phone, 1234)
        val screen = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        screen.waitFor(S.balance).click(S.settings).waitFor(S.topupHistoryTitle).click(S.topupHistoryTitle)
        // Both the new top-up of 1234 and a top-up of 10000 appear in the history.
        screen.waitFor(formatSypNumber(1234), 15_000).waitFor(formatSypNumber(10000))
    }

    // ---- balance ----

    @Test fun theBalanceFollowsLocalPaymentsUntilTheNextSyncAdoptsTheServersFigure() {
        val vm = viewModel()
        // This top-up changes the server figure, so the sync that follows must move the view model
        // to it.
        val available = serverAvailable()
        runBlocking { SyncEngine.syncNow() }
        waitUntil("server figure") { vm.ui.balance == available }
        runBlocking {
            // A locally confirmed row lowers the shown balance by its amount before any sync runs.
            payments.insert(PassengerPaymentEntity(phone = phone, timestampMs = 1L, tsSeconds = 1, amount = 500,
                routeId = 12, vehicleId = 3, status = "confirmed"))
        }
        waitUntil("local debit") { vm.ui.balance == available - 500 }
    }

    // ---- nearby buses ----

    @Test fun onlyVerifiedStrongBeaconsAreListedStrongestFirstAndDropOffWhenUnheard() {
        val vm = viewModel()
        hear(route = 12, bus = 3, rssi = -70)
        hear(route = 27, bus = 7, fare = 2500, rssi = -40)
        waitUntil("two buses") { vm.ui.vehicles.size == 2 }
        // The stronger signal comes first: the bus at -40 is listed before the one at -70.
        assertEquals(listOf(7, 3), vm.ui.sortedVehicles.map { it.vehicleId })
        assertEquals(2500, vm.ui.vehicles.getValue(7).fare)
        assertEquals(27, vm.ui.vehicles.getValue(7).routeId)

        // A beacon at -80 is too weak to list, and beacons signed with a foreign key are not
        // listed. The foreign-key beacon for bus 3 also leaves the already listed bus 3 in place.
        hear(route = 12, bus = 5, rssi = -80)
        hear(route = 27, bus = 5, key = ByteArray(32) { 7 })
        hear(route = 12, bus = 3, key = ByteArray(32) { 7 })
        assertEquals(setOf(3, 7), vm.ui.vehicles.keys)

        // Runs 6.5 s of real time in 100 ms virtual steps without hearing any beacon, and every
        // listed bus drops off.
        settle(realMs = 6_500, virtualStepMs = 100)
        assertTrue(vm.ui.vehicles.isEmpty())
    }

    @Test fun bluetoothOffEmptiesTheListSaysSoAndRefusesToPay() {
        val vm = viewModel()
        hear()
        waitUntil("listed") { 3 in vm.ui.vehicles }
        bluetooth(false)
        assertTrue(vm.ui.vehicles.isEmpty())
        assertFalse(vm.ui.bluetoothOn)
        assertEquals(S.btOff, vm.ui.error)
        vm.refused(3, S.vehicleOutOfRange)
        bluetooth(true)
    }

    // ---- paying ----

    @Test fun paymentsAreRefusedBeforeAnyPacket() {
        val vm = viewModel()
        // With no beacon heard, the bus is out of range. A beacon whose fare, 2000, differs from
        // the route's fare is then refused as not synced.
        vm.refused(3, S.vehicleOutOfRange)
        hear(fare = 2000)
        vm.refused(3, S.fareNotSynced)
        hear(fare = 3000)
        // Inserts a confirmed local payment so the balance drops to 1000, below the 3000 fare.
        runBlocking {
            payments.insert(PassengerPaymentEntity(phone = phone, timestampMs = 1L, tsSeconds = 1,
                amount = vm.ui.balance - 1000, routeId = 27, vehicleId = 7, status = "confirmed"))
        }
        waitUntil("balance 1000") { vm.ui.balance == 1000 }
        val before = lastAdvertised()
        vm.payVehicle(3)
        waitUntil("refused") { vm.ui.flashMessage?.startsWith(S.insufficientBalanceFor) == true }
        assertSame(before, lastAdvertised())
        assertTrue(rows().isEmpty())
    }

    @Test fun aSecondTapWhileThePaymentStartsPaysNothingMoreAndAPaymentUnderWayIsNoConfirmedFare() {
        val vm = viewModel()
        hear()
        // Two taps in a row produce a single row; the second tap starts nothing more.
        vm.payVehicle(3)
        vm.payVehicle(3)
        waitUntil({ "paying: ${vm.ui}" }) { vm.ui.paymentStatus == PaymentStatus.Paying }
        settle(realMs = 300)
        val row = rows().single()
        assertEquals("committed", row.status)
        waitUntil("listed") { vm.ui.history.any { it.timestampMs == row.timestampMs } }
        // A committed payment is not a confirmed fare, so the history shows it as failed.
        assertEquals(HistoryStatus.Failed, vm.ui.history.single { it.timestampMs == row.timestampMs }.status)
    }

    @Test fun withoutAnAckThePaymentFailsAtItsTimeout() {
        val vm = viewModel()
        hear()
        vm.pay()
        // Advances virtual time well beyond the payment's wait, and then a beacon without the ack
        // is heard.
        settle(realMs = 300, virtualStepMs = 500)
        hear()
        waitUntil("failed") { vm.ui.paymentStatus == PaymentStatus.Failed }
        assertEquals("rejected", rows().single().status)
        // After the failure the row is rejected, but a late ack is still awaited.
        assertTrue(vm.ui.lateAckPending)
    }

    @Test fun aCancelledPaymentFailsAndAnAckWithinTheWindowStillConfirmsIt() {
        val vm = viewModel()
        hear()
        val packet = vm.pay()
        vm.cancelPayment()
        waitUntil("cancelled") { rows().single().status == "rejected" }
        assertEquals(PaymentStatus.Idle, vm.ui.paymentStatus)
        assertTrue(vm.ui.lateAckPending)
        // An ack that does not match the packet leaves the row rejected; only the packet's
        // expected ack confirms it late.
        hear(acks = listOf(ByteArray(4)))
        assertEquals("rejected", rows().single().status)
        hear(acks = listOf(packet.expectedAck(key())))
        waitUntil("late confirmed") { vm.ui.paymentStatus == PaymentStatus.Confirmed }
        assertEquals("confirmed", rows().single().status)
        assertFalse(vm.ui.lateAckPending)
    }

    // ---- history ----

    @Test fun paymentHistoryShowsConfirmedFailedRejectedAndUnsentPayments() {
        val vm = viewModel()
        hear()
        val ok = vm.pay()
        hear(acks = listOf(ok.expectedAck(key())))
        waitUntil("confirmed") { vm.ui.paymentStatus == PaymentStatus.Confirmed }
        // Dismisses the confirmed result and advances a second of virtual time before a second
        // payment, which is then cancelled so it fails.
        vm.acknowledgePaymentResult()
        settle(realMs = 100, virtualStepMs = 1_000)
        vm.pay()
        vm.cancelPayment()
        // A packet the stand-in refuses: its fare is not the catalog's.
        val wallet = com.oblaria.microbus.session.Session.info
        // Signs a packet whose fare is not the route's fare, so the server refuses it as wrongFare
        // once it arrives.
        val bad = PaymentPacket.build(wallet.walletKey!!, wallet.walletId!!, 12, 3, 2000, 1_700_000_000)
        // With the server stopped, the inserted row cannot sync and is listed with pendingSync
        // set.
        BackendStub.stop()
        runBlocking {
            payments.insert(PassengerPaymentEntity(phone = phone, timestampMs = 2L, tsSeconds = 1_700_000_000, amount = 2000,
                routeId = 12, vehicleId = 3, status = "confirmed",
                packetB64 = java.util.Base64.getEncoder().encodeToString(bad.encode())))
        }
        waitUntil("the unsent row listed") { vm.ui.history.any { it.amount == 2000 } }
        assertTrue(vm.ui.history.single { it.amount == 2000 }.pendingSync)
        // After the restart, a sync sends the row; the server refuses it and the history shows the
        // reason.
        BackendStub.start()
        runBlocking { SyncEngine.syncNow() }
        waitUntil("server answered") { vm.ui.history.any { it.status == HistoryStatus.Rejected } }
        val history = vm.ui.history
        assertEquals("wrongFare", history.single { it.status == HistoryStatus.Rejected }.rejectionReason)
        // Each confirmed entry has synced by this point, and the failed one carries no rejection
        // reason.
        assertTrue(history.filter { it.status == HistoryStatus.Confirmed }.none { it.pendingSync })
        assertNull(history.single { it.status == HistoryStatus.Failed }.rejectionReason)
    }
}
