package com.oblaria.microbus.core

/** Why a payment packet could not be parsed. */
enum class PacketParseError {
    /** Packet too short. */
    TooShort,

    /** The leading app identifier is not ours. */
    WrongAppIdentifier,

    /** Wrong packet type byte. */
    WrongType,

    /** The packet's HMAC tag did not verify. */
    HmacMismatch,
}
