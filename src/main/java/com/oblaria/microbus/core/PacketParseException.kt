package com.oblaria.microbus.core

/** Packet parse failure; carries the reason. */
class PacketParseException(val reason: PacketParseError) : Exception(reason.name)
