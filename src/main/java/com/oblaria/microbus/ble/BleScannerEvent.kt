package com.oblaria.microbus.ble

/**
 * Emitted over a buffer of 16 with the oldest dropped on overflow, so collectors should treat
 * Adapter and Scanning as latest-state hints rather than a complete history.
 */
internal sealed class BleScannerEvent {
    /** Включение/выключение Bluetooth-адаптера. */
    public data class Adapter(val on: Boolean) : BleScannerEvent()
    /** Сканирование запущено или остановлено. */
    public data class Scanning(val on: Boolean) : BleScannerEvent()
    /** Ошибка сканера (например, startScan failed). */
    public data class Error(val message: String) : BleScannerEvent()
}
