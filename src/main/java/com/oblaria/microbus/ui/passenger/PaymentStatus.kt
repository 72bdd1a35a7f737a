package com.oblaria.microbus.ui.passenger

/** Payment lifecycle state. */
enum class PaymentStatus { Idle, Paying, Confirmed, Failed }
