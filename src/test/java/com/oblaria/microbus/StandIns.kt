package com.oblaria.microbus

import android.content.Context
import com.oblaria.microbus.net.NetResult
import com.oblaria.microbus.repo.AuthRepository
import com.oblaria.microbus.session.Session
import com.oblaria.microbus.stubs.AndroidKeyStoreStub
import com.oblaria.microbus.stubs.BackendStub
import kotlinx.coroutines.runBlocking

/** Shared test set-up: the one backend stand-in of this JVM and the keystore stand-in. */
object StandIns {
    /** Installs the keystore provider and starts the backend stand-in unless it is up; call from @Before. */
    fun start() {
        AndroidKeyStoreStub.install()
        BackendStub.start()
    }

    /** Binds [Session] to this test's [context], dropping the binding an earlier test left in this sandbox. */
    fun bindSession(context: Context) {
        for (field in listOf("plain", "secret")) {
            Session::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        Session.bind(context)
    }

    /** Signs [phone] in through the stand-in (request-otp, then verify-otp with the code it made). */
    fun signIn(phone: String): Unit = runBlocking {
        check(AuthRepository.requestOtp(phone) is NetResult.Ok) { "request-otp failed for $phone" }
        check(AuthRepository.verifyOtp(phone, BackendStub.lastOtp(phone)) is NetResult.Ok) { "verify-otp failed for $phone" }
    }
}
