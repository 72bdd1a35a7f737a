package com.oblaria.microbus.ble

/** An ack token waiting in the beacon, with how many more beacon ticks it rides. */
data class PendingAck(
    val ack: ByteArray,
    val repeatsRemaining: Int,
) {
    /**
     * Shallow copy: the new instance shares the same ack array.
     */
    fun withRepeats(repeats: Int): PendingAck = copy(repeatsRemaining = repeats)
}
