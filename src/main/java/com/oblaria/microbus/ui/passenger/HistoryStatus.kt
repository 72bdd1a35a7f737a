package com.oblaria.microbus.ui.passenger

/**
 * The three outcomes a HistoryEntry can record.
 */
enum class HistoryStatus { Confirmed, Failed, Rejected }
