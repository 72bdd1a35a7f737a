/*
 * Checks how BackendClient maps BackendStub's replies to NetResult. A successful OTP request
 * carries an update link, a refusal becomes ServerError with status and body kept, and a stopped
 * server becomes NetworkError. A login through AuthRepository must leave a Session that a second
 * bindSession reads back.
 */
package com.oblaria.microbus.net

import com.oblaria.microbus.StandIns
import com.oblaria.microbus.repo.AuthRepository
import com.oblaria.microbus.session.AppRole
import com.oblaria.microbus.session.Session
import com.oblaria.microbus.stubs.BackendStub
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackendClientTest {
    private val passenger = "0944000001"

    @Before
    fun setUp() = StandIns.start()

    @Test
    fun requestOtpAnswersWithTheUpdatePolicy() = runBlocking<Unit> {
        val r = BackendClient.requestOtp(passenger)
        // The result's text doubles as the failure message, so a wrong variant shows what came
        // back.
        assertTrue("$r", r is NetResult.Ok && r.value.downloadUrl != null)
    }

    @Test
    fun refusalIsServerErrorWithItsBody() = runBlocking<Unit> {
        // Bus 5 collects no fares in the tests, so it has nothing to withdraw.
        StandIns.signIn("0933000005")
        val r = BackendClient.requestWithdrawal(UUID.randomUUID().toString())
        // The cast throws if the refusal came back as anything other than ServerError.
        assertEquals(400, (r as NetResult.ServerError).httpStatus)
        assertTrue(r.body.orEmpty(), r.body.orEmpty().contains("noFaresToWithdraw"))
    }

    @Test
    fun nothingListeningIsNetworkError() = runBlocking<Unit> {
        // The finally block restarts BackendStub even when the assertion fails, so later tests can
        // still reach it.
        BackendStub.stop()
        try {
            assertTrue(BackendClient.requestOtp(passenger) is NetResult.NetworkError)
        } finally {
            BackendStub.start()
        }
    }

    @Test
    fun verifyOtpStoresASessionThatSurvivesRebinding() = runBlocking<Unit> {
        val context = RuntimeEnvironment.getApplication()
        StandIns.bindSession(context)
        assertTrue(AuthRepository.requestOtp(passenger) is NetResult.Ok)
        val login = AuthRepository.verifyOtp(passenger, BackendStub.lastOtp(passenger)) as NetResult.Ok
        // A fresh bind reads the token back from the keystore-encrypted store.
        StandIns.bindSession(context)
        // The token and the Passenger role must both match after rebinding, not only while the
        // first binding is live.
        assertEquals(login.value.token, Session.info.token)
        assertEquals(AppRole.Passenger, Session.info.role)
    }
}
