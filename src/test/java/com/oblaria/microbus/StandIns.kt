package com.oblaria.microbus

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.location.LocationManager
import androidx.compose.ui.platform.AndroidUiDispatcher
import com.oblaria.microbus.ble.BlePermissions
import com.oblaria.microbus.net.EventStream
import com.oblaria.microbus.net.NetResult
import com.oblaria.microbus.repo.AuthRepository
import com.oblaria.microbus.repo.LocalDataCleaner
import com.oblaria.microbus.session.Session
import com.oblaria.microbus.stubs.AndroidKeyStoreStub
import com.oblaria.microbus.stubs.BackendStub
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Shared test set-up: the one backend stand-in of this JVM and the keystore stand-in. */
object StandIns {
    /**
     * Installs the keystore provider and starts the backend stand-in unless it is up; call from @Before.
     * [backend] false leaves the backend to the server that already answers at its address.
     */
    fun start(backend: Boolean = true) {
        // Runs before anything is posted to Compose's dispatcher in this test.
        unstickComposeDispatcher()
        AndroidKeyStoreStub.install()
        if (backend) BackendStub.start()
    }

    /** Clears the dispatcher's "already posted" flags when an earlier test (of any class in this JVM) left them set. */
    private fun unstickComposeDispatcher() {
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            // Reaches private fields by name. If either field is absent, this throws
            // NoSuchFieldException.
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(main, false)
        }
        // An ordinary dispatch makes the dispatcher schedule itself again, now that its flags are
        // clear.
        main.dispatch(EmptyCoroutineContext, Runnable {})   // posts again, so work queued before the reset runs
    }

    /** Binds [Session] to this test's [context], dropping the binding an earlier test left in this sandbox. */
    fun bindSession(context: Context) {
        for (field in listOf("plain", "secret")) {
            // These are static fields, so the receiver is null. Nulling them lets bind take this
            // test's context instead of the earlier one.
            Session::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        Session.bind(context)
    }

    /**
     * A clean app for one test: the stand-ins up, no event stream of an earlier test, the session and
     * AuthRepository bound to [context], no local rows, and the permissions and radios the gate asks for.
     */
    fun freshApp(context: Context) {
        start()
        EventStream.stop()
        bindSession(context)
        for (field in listOf("appContext", "prefs")) {
            AuthRepository::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        AuthRepository.bind(context)
        // wipeAll suspends, so it is run to completion here before the test goes on.
        runBlocking { LocalDataCleaner.wipeAll(context) }
        // Grants the BLE permissions and turns Bluetooth and location on, so that the gate has
        // nothing to ask for.
        shadowOf(context.applicationContext as android.app.Application).grantPermissions(*BlePermissions.required)
        BluetoothAdapter.getDefaultAdapter().enable()
        shadowOf(context.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
    }

    /** Signs [phone] in through the stand-in (request-otp, then verify-otp with the code it made). */
    fun signIn(phone: String): Unit = runBlocking {
        check(AuthRepository.requestOtp(phone) is NetResult.Ok) { "request-otp failed for $phone" }
        check(AuthRepository.verifyOtp(phone, BackendStub.lastOtp(phone)) is NetResult.Ok) { "verify-otp failed for $phone" }
    }
}
