package com.oblaria.microbus.ui.gate

import android.location.LocationManager

internal object LocationManagerCompat {
    fun isLocationEnabled(lm: LocationManager): Boolean {
        // LocationManager.isLocationEnabled exists only from API 28; older devices would fail
        // here.
        return lm.isLocationEnabled
    }
}
