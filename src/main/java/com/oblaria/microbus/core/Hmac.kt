package com.oblaria.microbus.core

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** HMAC-SHA256 helpers. */
object Hmac {
    /** Full 32-byte HMAC-SHA256(key, bytes). */
    fun sha256(key: ByteArray, bytes: ByteArray): ByteArray {
        // An empty key is refused here because SecretKeySpec throws on an empty key array.
        require(key.isNotEmpty()) { "wallet key must be non-empty" }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(bytes)
    }

    /** First [len] bytes of HMAC-SHA256(key, bytes). */
    fun truncated(key: ByteArray, bytes: ByteArray, len: Int): ByteArray =
        sha256(key, bytes).copyOfRange(0, len)

    /** Constant-time equality for secret-derived acks. Mismatched lengths are false. */
    fun equalsConstantTime(a: ByteArray, b: ByteArray): Boolean {
        if (a.size != b.size) return false
        var diff = 0
        // Every byte is folded in without exiting early, so the time taken does not reveal where
        // the first differing byte is.
        for (i in a.indices) diff = diff or (a[i].toInt() xor b[i].toInt())
        return diff == 0
    }
}
