@file:JvmName("TripRepositoryKt")

package com.oblaria.microbus.trip

/** Hex string → bytes. A trailing odd digit is ignored. */
fun walletHexToBytes(hex: String): ByteArray {
    val s = hex.lowercase()
    // Odd length "abc" gives 1 byte, 0xab. Non-hex characters make Character.digit return -1,
    // which corrupts that byte without throwing.
    return ByteArray(s.length / 2) { i ->
        ((Character.digit(s[i * 2], 16) shl 4) or Character.digit(s[i * 2 + 1], 16)).toByte()
    }
}
