/*
 * Broadcasts a byte payload as a non-connectable BLE advertisement and keeps at most one
 * advertisement running. start works under a mutex: it skips an identical payload, stops the
 * running advertisement, pauses 60 ms, then makes up to three attempts. startCoalesced debounces
 * bursts so only the latest payload in the window reaches start. stop drops the queued payload and
 * ends the running advertisement, while dispose only drops the queue.
 */
package com.oblaria.microbus.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.util.Log
import com.oblaria.microbus.core.Constants
import java.util.Arrays
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Legacy BLE advertising of the payload as Manufacturer Specific Data (no GATT), company ID 0xFFFF.
 */
class BleAdvertiser(context: Context) {

  private val tag = "BleAdvertiser"
  private val adapter: BluetoothAdapter? =
    (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

  /**
   * Set only after a start succeeds, so a failed start leaves it null. It is volatile so
   * getCurrentPayload can read it without the mutex.
   */
  @Volatile private var currentPayload: ByteArray? = null
  /**
   * Holds the callback of the advertisement that reported success, because stopAdvertising needs
   * that same instance.
   */
  private var legacyCallback: AdvertiseCallback? = null

  private val mutex = Mutex()

  fun getCurrentPayload(): ByteArray? = currentPayload

  suspend fun start(payload: ByteArray): Unit = mutex.withLock {
    val cur = currentPayload
    // Contents are compared, not references, so a rebuilt but equal array does not restart
    // advertising.
    if (cur != null && Arrays.equals(cur, payload)) return
    stopInternalLocked()
    delay(60)
    startWithRetry(payload)
    currentPayload = payload
  }

  private val pendingLock = Any()
  private var pending: ByteArray? = null
  private var flushScheduled = false

  suspend fun startCoalesced(payload: ByteArray, debounceMs: Long = Constants.BEACON_REBUILD_DEBOUNCE_MS) {
    synchronized(pendingLock) {
      pending = payload
      // Later callers in the window only replace pending and return at once. For example, calls A,
      // B and C within the window lead the coroutine that called with A to start C.
      if (flushScheduled) return
      flushScheduled = true
    }
    try {
      delay(debounceMs)
    } catch (e: CancellationException) {
      // Clearing the flag lets the next call schedule a new flush; pending is kept and will be
      // overwritten.
      synchronized(pendingLock) { flushScheduled = false }
      throw e
    }
    val payloadNow = synchronized(pendingLock) {
      flushScheduled = false
      val x = pending
      pending = null
      x
    } ?: return
    start(payloadNow)
  }

  suspend fun stop() {
    synchronized(pendingLock) { pending = null }
    mutex.withLock { stopInternalLocked() }
  }

  /** Синхронный сброс очереди coalesced без полного await [stop]. */
  fun dispose() {
    synchronized(pendingLock) { pending = null }
  }

  private suspend fun startWithRetry(payload: ByteArray) {
    var lastEx: Throwable? = null
    repeat(3) { attempt ->
      try {
        startLegacy(payload)
        return
      } catch (e: Throwable) {
        lastEx = e
        Log.w(tag, "start attempt ${attempt + 1}: ${e.message}")
        stopAdvertiserOnly()
        val backoff = when (e) {
          is AdvertiseFailedException ->
            if (e.code == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) 400L else 80L
          else -> 80L
        }
        // Normal waits are 80, 160 and 240 ms. With TOO_MANY_ADVERTISERS they are 400, 800 and
        // 1200 ms. The wait runs even after the last failure.
        delay(backoff * (attempt + 1))
      }
    }
    throw lastEx ?: IllegalStateException("advertise failed")
  }

  private suspend fun startLegacy(payload: ByteArray) {
    stopAdvertiserOnly()
    val le = adapter?.bluetoothLeAdvertiser ?: throw IllegalStateException("BLE advertiser not available")
    val settings = AdvertiseSettings.Builder()
      .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
      .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
      .setConnectable(false)
      .setTimeout(0)
      .build()
    val data = AdvertiseData.Builder()
      .addManufacturerData(Constants.MANUFACTURER_ID, payload)
      .setIncludeDeviceName(false)
      .setIncludeTxPowerLevel(false)
      .build()
    val deferred = CompletableDeferred<Unit>()
    val cb = object : AdvertiseCallback() {
      override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
        deferred.complete(Unit)
      }

      override fun onStartFailure(errorCode: Int) {
        deferred.completeExceptionally(AdvertiseFailedException(errorCode))
      }
    }
    try {
      le.startAdvertising(settings, data, cb)
      // A failure or cancellation stops the local callback here, since legacyCallback is not yet
      // set.
      deferred.await()
    } catch (t: Throwable) {
      try {
        le.stopAdvertising(cb)
      } catch (_: Throwable) {
      }
      throw t
    }
    legacyCallback = cb
  }

  private fun stopAdvertiserOnly() {
    val le = adapter?.bluetoothLeAdvertiser
    val cb = legacyCallback
    if (cb != null && le != null) {
      try {
        le.stopAdvertising(cb)
      } catch (e: Throwable) {
        Log.w(tag, "stopAdvertising: ${e.message}")
      }
    }
    // This is cleared even when no advertiser is available.
    legacyCallback = null
  }

  private fun stopInternalLocked() {
    stopAdvertiserOnly()
    currentPayload = null
  }
}
