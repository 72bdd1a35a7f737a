package com.oblaria.microbus.ble

/**
 * Наблюдаемое состояние BLE-сессии.
 *
 * [running]       — сессия запущена.
 * [isAdvertising] — реклама пакета активна.
 * [isScanning]    — сканер запущен.
 * [bluetoothOn]   — Bluetooth-адаптер включён.
 * [pendingAcks]   — ожидающие подтверждения.
 * [errorMessage]  — сообщение об ошибке или null.
 */
data class BleSessionState(
    val running: Boolean = false,
    val isAdvertising: Boolean = false,
    val isScanning: Boolean = false,
    val bluetoothOn: Boolean = true,
    val pendingAcks: List<PendingAck> = emptyList(),
    val errorMessage: String? = null,
)
