package com.oblaria.microbus.ble

/** LE advertising refused to start; [code] is the AdvertiseCallback.ADVERTISE_FAILED_* reason. */
class AdvertiseFailedException(val code: Int) : Exception("advertise failed: $code")
