package com.oblaria.microbus.session

/** Which side of the app this install is. */
enum class AppRole { Driver, Passenger }
