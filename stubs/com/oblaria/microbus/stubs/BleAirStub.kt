// STAND-IN for the Bluetooth LE air between phones, for the start only: Robolectric shadows of
// BluetoothLeAdvertiser and BluetoothLeScanner (extending Robolectric's own) that carry what one
// start advertises to the scans of the other starts on this machine, through a shared folder.
package com.oblaria.microbus.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser
import org.robolectric.shadows.ShadowBluetoothLeScanner

/**
 * The air: a folder (`-Dmicrobus.air`, by default target/air) that every start on this machine
 * shares, with one file per advertising start, named by its process id and holding the advertised
 * data as AD structures. A scanning start hears the files of the other live starts every
 * [HEARING_MS], each as a [ScanResult] from its own device address with a fixed RSSI.
 */
object BleAirStub {
    private const val HEARING_MS = 300L
    private const val RSSI = -50
    private val self = ProcessHandle.current().pid()
    private val air get() = File(System.getProperty("microbus.air", "target/air")).absoluteFile
    private val mine get() = File(air, "$self.adv")

    @Volatile private var advertising: AdvertiseCallback? = null
    private val scans = ConcurrentHashMap<ScanCallback, List<ScanFilter>>()
    private var hearing: Thread? = null

    @Implements(BluetoothLeAdvertiser::class)
    class Advertiser : ShadowBluetoothLeAdvertiser() {
        /** Puts [data] on the air in place of this start's last advertisement, and reports the start. */
        @Implementation
        override fun startAdvertising(settings: AdvertiseSettings, data: AdvertiseData, callback: AdvertiseCallback) {
            super.startAdvertising(settings, data, callback)
            // Only manufacturer-specific data goes on the air; service UUIDs, service data, name
            // and TX power in [data] are dropped, though a real advertiser sends them.
            val out = ByteArrayOutputStream()
            val makers = data.manufacturerSpecificData
            for (i in 0 until makers.size()) {
                val payload = makers.valueAt(i)
                out.write(payload.size + 3); out.write(0xFF)
                out.write(makers.keyAt(i) and 0xFF); out.write(makers.keyAt(i) shr 8 and 0xFF)
                out.write(payload)
            }
            air.mkdirs()
            val next = File(air, "$self.tmp").apply { writeBytes(out.toByteArray()) }
            Files.move(next.toPath(), mine.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            if (advertising == null) Runtime.getRuntime().addShutdownHook(Thread { mine.delete() })
            advertising = callback
            callback.onStartSuccess(settings)
        }

        /** Takes this start's advertisement off the air, if [callback] started it. */
        @Implementation
        protected fun stopAdvertising(callback: AdvertiseCallback) {
            if (advertising === callback) mine.delete()
        }
    }

    @Implements(BluetoothLeScanner::class)
    class Scanner : ShadowBluetoothLeScanner() {
        @Implementation
        override fun startScan(filters: List<ScanFilter>?, settings: ScanSettings?, callback: ScanCallback) {
            super.startScan(filters, settings, callback)
            scans[callback] = filters.orEmpty()
            startHearing()
        }

        @Implementation
        override fun stopScan(callback: ScanCallback) {
            super.stopScan(callback)
            scans.remove(callback)
        }
    }

    @Synchronized
    private fun startHearing() {
        if (hearing != null) return
        val main = Handler(Looper.getMainLooper())
        hearing = thread(isDaemon = true, name = "ble-air") {
            while (true) {
                Thread.sleep(HEARING_MS)
                if (scans.isEmpty() || !BluetoothAdapter.getDefaultAdapter().isEnabled) continue
                val heard = others()
                if (heard.isNotEmpty()) main.post {
                    for ((callback, filters) in scans) for (result in heard) {
                        if (filters.isEmpty() || filters.any { it.matches(result) }) {
                            // The callback type in the scan settings is ignored, and every match
                            // comes as ALL_MATCHES, unlike Android, which honours the type asked
                            // for.
                            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                        }
                    }
                }
            }
        }
    }

    /** The advertisements of the other live starts, as this phone's radio reports them. */
    private fun others(): List<ScanResult> = air.listFiles().orEmpty().mapNotNull { file ->
        val pid = file.name.removeSuffix(".adv").takeIf { file.name.endsWith(".adv") }?.toLongOrNull()
        if (pid == null || pid == self || !ProcessHandle.of(pid).isPresent) return@mapNotNull null
        val bytes = try { file.readBytes() } catch (_: IOException) { return@mapNotNull null }
        val address = (0..3).joinToString(":", prefix = "02:00:") { "%02X".format(pid shr (8 * (3 - it)) and 0xFF) }
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        ScanResult(device, ScanRecord.parseFromBytes(bytes), RSSI, SystemClock.elapsedRealtimeNanos())
    }
}
