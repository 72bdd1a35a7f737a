package com.oblaria.microbus.trip

/** Unsent payments for one driver: row count + the total amount they cover. */
data class UnsentSummary(val count: Int, val amount: Int)
