/*
 * Launches MainActivity, or a bare activity hosting RequirementsGate, under Robolectric to follow
 * a user from the first screen. It covers the phone and code checks, the landing screen for each
 * role, which requirement the gate shows, and the update screen. setUp starts the backend, binds
 * the session and the update gate, and clears any policy. radios then sets the shadow permissions,
 * Bluetooth and location before each launch.
 */
package com.oblaria.microbus.ui

import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import com.oblaria.microbus.MainActivity
import com.oblaria.microbus.Screen
import com.oblaria.microbus.StandIns
import com.oblaria.microbus.ble.BlePermissions
import com.oblaria.microbus.core.S
import com.oblaria.microbus.net.UpdatePolicy
import com.oblaria.microbus.session.AppRole
import com.oblaria.microbus.session.Session
import com.oblaria.microbus.session.UpdateGate
import com.oblaria.microbus.stubs.BackendStub
import com.oblaria.microbus.ui.gate.RequirementsGate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start as a user meets it: login, the requirements gate and the update gate. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIns.start()
        StandIns.bindSession(app)
        UpdateGate.bind(app)
        UpdateGate.observe(UpdatePolicy.none)
    }

    private fun radios(permissions: Boolean = true, bluetooth: Boolean = true, location: Boolean = true) {
        // All of BlePermissions.required are granted or denied together; the tests never mix them.
        if (permissions) shadowOf(app).grantPermissions(*BlePermissions.required)
        else shadowOf(app).denyPermissions(*BlePermissions.required)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (bluetooth) adapter.enable() else adapter.disable()
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(location)
    }

    private fun start() = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())

    private fun login(screen: Screen, phone: String) {
        screen.type(phone).click(S.loginSendOtp).waitFor(S.loginOtpPrompt)
        screen.type(BackendStub.lastOtp(phone)).click(S.loginVerify)
    }

    @Test
    fun loginChecksThePhoneAndTheCodeThenLandsOnTheRolesScreen() {
        radios()
        val screen = start().waitFor(S.loginPhonePrompt)
        screen.click(S.loginSendOtp)
        assertTrue(screen.has(S.phoneInvalid))
        screen.type("0812345678").click(S.loginSendOtp)
        assertTrue(screen.has(S.phoneInvalid))
        // lastOtp throws when BackendStub holds no code for the phone, because its admin call gets
        // 404 noCode and fails the check. A failure here therefore means no request-otp reached
        // the server for 0812345678.
        assertTrue("a malformed phone sends nothing", runCatching { BackendStub.lastOtp("0812345678") }.isFailure)

        screen.type("0944000002").click(S.loginSendOtp).waitFor(S.loginOtpPrompt)
        // Only the text before 45 is matched, so the check still passes if the countdown has
        // already moved on when the screen is read.
        assertTrue(screen.has(S.otpResendIn(45).substringBefore("45")))
        val code = BackendStub.lastOtp("0944000002")
        // Picks a six-digit code sure to differ from the real one. On BackendStub, a wrong code
        // uses one of five allowed misses but leaves the code valid for the next try.
        screen.type(if (code == "000000") "111111" else "000000").click(S.loginVerify).waitFor(S.otpWrong)
        screen.type(code).click(S.loginVerify).waitFor(S.balance)
        assertEquals(AppRole.Passenger, Session.info.role)
        assertEquals("0944000002", Session.info.phone)

        // Starting again with the stored session skips login.
        StandIns.bindSession(app)
        // Binding again reads the stored session, so the second launch opens at the balance
        // without the phone prompt.
        assertTrue(Session.info.isAuthenticated)
        val again = start().waitFor(S.balance)
        assertFalse(again.has(S.loginPhonePrompt))
    }

    @Test
    fun aDriversPhoneLandsOnTheDriverScreen() {
        radios()
        val screen = start().waitFor(S.loginPhonePrompt)
        login(screen, "0933000007")
        screen.waitFor(S.startTrip)
        assertEquals(AppRole.Driver, Session.info.role)
        // BackendStub answers verify with role driver and that bus's busId when one of its buses
        // has this phone as driverPhone.
        assertEquals(7, Session.info.busId)
    }

    @Test
    fun theGateShowsTheFirstFailingRequirementAndTheContentWhenAllAreMet() {
        // Each call builds a new ComponentActivity, so the gate is composed against the radio
        // state set just before it.
        fun gate(): Screen {
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            activity.setContent { RequirementsGate { Text("content") } }
            return Screen(activity)
        }
        radios(permissions = false)
        assertTrue(gate().has(S.gatePermissionsTitle))
        // With both Bluetooth and location off, the gate shows one combined title rather than the
        // Bluetooth one. Permissions are checked ahead of either radio.
        radios(bluetooth = false, location = false)
        assertTrue(gate().has(S.gateBothOffTitle))
        radios(bluetooth = false)
        assertTrue(gate().has(S.gateBluetoothTitle))
        radios(location = false)
        assertTrue(gate().has(S.gateLocationTitle))
        radios()
        val ok = gate()
        assertTrue(ok.has("content"))
        assertFalse(ok.has(S.gateBluetoothTitle))
    }

    @Test
    fun aPolicyAboveTheAppsVersionShowsTheUpdateScreen() {
        // A minimum version one above currentVersionCode shows the update screen in place of
        // login.
        UpdateGate.observe(UpdatePolicy(UpdateGate.currentVersionCode + 1, "https://transit-app.example/download"))
        val screen = start()
        assertTrue(screen.has(S.updateVersionLine(UpdateGate.currentVersionCode, UpdateGate.currentVersionCode + 1)))
        assertFalse(screen.has(S.loginPhonePrompt))
    }
}
