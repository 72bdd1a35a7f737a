/*
 * Listens for BLE advertisements that carry manufacturer-specific data under
 * Constants.MANUFACTURER_ID, and republishes frames whose packet type peekPacketType recognises as
 * IncomingPacket values on packets; adapter, scanning and error changes go out on events. start
 * records the wish to scan, and ensureScanning starts a scan only if the scanner is not running or
 * disposed, the adapter is on and permissions are granted. A broadcast receiver registered at
 * construction tracks the adapter's state. When the adapter turns off it clears running, and when
 * it turns back on it restarts the scan if scanning is still wanted. stop clears that wish, while
 * dispose also blocks further starts and unregisters the receiver.
 */
package com.oblaria.microbus.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

import androidx.core.content.ContextCompat

import com.oblaria.microbus.core.Constants
import com.oblaria.microbus.core.peekPacketType

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * BLE-сканер микробуса: фильтр по manufacturer-ID 0xFFFF.
 * Публикует кадры с распознанным типом пакета в packets.
 */
internal class BleScanner(
    private val context: Context,
) {
    private val tag = "BleScanner"

    /**
     * The 256-slot extra buffer with DROP_OLDEST means tryEmit never suspends or fails; slow
     * collectors lose the oldest frames, not the newest.
     */
    private val packetsFlow = MutableSharedFlow<IncomingPacket>(
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    public val packets: SharedFlow<IncomingPacket> = packetsFlow.asSharedFlow()

    private val eventsFlow = MutableSharedFlow<BleScannerEvent>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    public val events: SharedFlow<BleScannerEvent> = eventsFlow.asSharedFlow()

    private val adapter: BluetoothAdapter? = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * Seeded once from the adapter's enabled state at construction; after that only the broadcast
     * receiver updates it.
     */
    private val adapterOnFlow = MutableStateFlow(isAdapterOn())
    /** Включён ли сейчас Bluetooth-адаптер. */
    public val adapterOn: StateFlow<Boolean> = adapterOnFlow.asStateFlow()

    private var running = false
    /**
     * Kept apart from running, which reflects the actual scan, so an adapter off/on cycle can
     * resume scanning without another start call.
     */
    private var wantRunning = false
    /**
     * Once dispose sets this, start returns early and ensureScanning refuses, so the scanner
     * cannot be revived.
     */
    private var disposed = false

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            handle(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            results?.forEach { handle(it) }
        }

        // running becomes false but wantRunning stays true, so the next start call or adapter-on
        // broadcast tries again.
        override fun onScanFailed(errorCode: Int) {
            Log.w(tag, "scan failed code=$errorCode")
            running = false
            eventsFlow.tryEmit(BleScannerEvent.Scanning(false))
            eventsFlow.tryEmit(BleScannerEvent.Error("scan failed code=$errorCode"))
        }
    }

    private val adapterReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {
            if (intent?.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
            // A missing extra yields -1, which is not STATE_ON and so counts as off.
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
            val on = state == BluetoothAdapter.STATE_ON
            adapterOnFlow.value = on
            eventsFlow.tryEmit(BleScannerEvent.Adapter(on))
            if (!on && running) {
                // Адаптер выключен — сканирование прекратилось. wantRunning не трогаем:
                // когда адаптер включится, сканирование поднимется заново ниже.
                running = false
                eventsFlow.tryEmit(BleScannerEvent.Scanning(false))
            }
            // Example: after start, the adapter goes off and then on; running is false and
            // wantRunning is true, so the scan restarts here.
            if (on && wantRunning && !running) ensureScanning()
        }
    }

    init {
        ContextCompat.registerReceiver(
            context,
            adapterReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    /** Попытаться поднять сканирование. Безопасно вызывать повторно — игнорируется, если уже бежит. */
    public fun start() {
        if (disposed) return
        wantRunning = true
        ensureScanning()
    }

    /** Явная остановка сканирования. */
    public fun stop() {
        wantRunning = false
        if (running) {
            try {
                adapter?.bluetoothLeScanner?.stopScan(callback)
            } catch (t: Throwable) {
                Log.w(tag, "stopScan: ${t.message}")
            }
            running = false
            eventsFlow.tryEmit(BleScannerEvent.Scanning(false))
        }
    }

    /** Полное освобождение: остановка сканирования и отписка от состояния адаптера. */
    public fun dispose() {
        disposed = true
        stop()
        // Unregistering an already unregistered receiver throws, for example on a second dispose;
        // the error is swallowed.
        try { context.unregisterReceiver(adapterReceiver) } catch (_: Throwable) {}
    }

    private fun ensureScanning() {
        // The cheap flag checks come before the system queries, and any failed guard simply leaves
        // running false.
        if (running || disposed || !wantRunning) return
        if (!isAdapterOn()) return
        if (!BlePermissions.allGranted(context)) return
        // A null scanner ends the attempt quietly, with no Error event.
        val scanner = adapter?.bluetoothLeScanner ?: return
        try {
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setReportDelay(0L)
                .build()
            val filter = ScanFilter.Builder()
                .setManufacturerData(Constants.MANUFACTURER_ID, ByteArray(0), ByteArray(0))
                .build()
            scanner.startScan(listOf(filter), settings, callback)
            // Set only after startScan returns normally; if it throws, the catch emits Error and
            // running stays false.
            running = true
            eventsFlow.tryEmit(BleScannerEvent.Scanning(true))
        } catch (t: Throwable) {
            Log.w(tag, "startScan: ${t.message}")
            eventsFlow.tryEmit(BleScannerEvent.Error(t.message ?: "scan error"))
        }
    }

    private fun handle(result: ScanResult?) {
        if (result == null) return
        val record = result.scanRecord ?: return
        // Only the payload under the configured manufacturer ID is read; records without one are
        // dropped.
        val bytes = record.getManufacturerSpecificData(Constants.MANUFACTURER_ID) ?: return
        if (bytes.isEmpty()) return
        // Кадры с нераспознанным типом пакета отбрасываем.
        peekPacketType(bytes) ?: return
        // receivedAt is wall-clock time when the frame is handled, not the scan result's own
        // timestamp.
        packetsFlow.tryEmit(
            IncomingPacket(
                bytes = bytes,
                rssi = result.rssi,
                receivedAt = System.currentTimeMillis(),
            ),
        )
    }

    private fun isAdapterOn(): Boolean = adapter?.isEnabled == true
}
