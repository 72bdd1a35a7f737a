/*
 * Formats currency amounts with thousands separators and masks or groups phone numbers for
 * display, all as pure string work.
 */
package com.oblaria.microbus.core

// ----- Numeric formatting -----

fun formatSypNumber(amount: Int): String {
    val sign = if (amount < 0) "-" else ""
    val mag = kotlin.math.abs(amount).toString()
    val sb = StringBuilder()
    for (i in mag.indices) {
        // A comma goes before each digit whose remaining count is a multiple of three, so 1234567
        // becomes 1,234,567.
        if (i > 0 && (mag.length - i) % 3 == 0) sb.append(',')
        sb.append(mag[i])
    }
    return sign + sb.toString()
}

fun formatSyp(amount: Int): String = "${formatSypNumber(amount)} ل.س"

fun maskPhone(phone: String, visible: Int = 4): String {
    if (phone.length <= visible) return phone
    val hidden = "•".repeat(phone.length - visible)
    val tail = phone.takeLast(visible)
    return "$hidden $tail"
}

fun formatPhoneForDisplay(phone: String): String {
    // Only ten-character numbers are split 4-3-3; any other length is returned unchanged.
    if (phone.length != 10) return phone
    return "${phone.substring(0, 4)} ${phone.substring(4, 7)} ${phone.substring(7)}"
}
