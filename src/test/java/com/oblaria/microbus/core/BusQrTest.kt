/*
 * Checks BusQr's text format and how it is matched against heard beacons. parse trims surrounding
 * whitespace, takes the scheme in either case and accepts routes up to 16383 and vehicles up to
 * 1023; match pays only when a heard vehicle's route agrees.
 */
package com.oblaria.microbus.core

import com.oblaria.microbus.core.BusQr.Outcome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BusQrTest {
    @Test fun parsesOnlyTheMb1SchemeWithIdsInPackableRange() {
        assertEquals(BusQr.Target(12, 3), BusQr.parse(BusQr.encode(12, 3)))
        assertEquals(BusQr.Target(16383, 1023), BusQr.parse("  mb1:16383:1023\n"))
        for (raw in listOf(null, "", "MB2:12:3", "MB1:12", "MB1::3", "MB1:12:3:4", "MB1:x:3",
                "MB1:16384:3", "MB1:12:1024", "MB1:-1:3", "https://x/MB1:12:3")) {
            assertNull(raw, BusQr.parse(raw))
        }
    }

    @Test fun paysOnlyWhenAHeardBeaconAgreesOnVehicleAndRoute() {
        // Keyed by vehicle id with the route first in each pair. A code for a vehicle not in the
        // map gives Mismatch, not NoBeacon, because some beacon was heard.
        val heard = mapOf(3 to (12 to 500), 7 to (40 to 500))
        assertEquals(Outcome.Pay(3), BusQr.match("MB1:12:3", heard))
        assertEquals(Outcome.Mismatch, BusQr.match("MB1:13:3", heard))
        assertEquals(Outcome.Mismatch, BusQr.match("MB1:12:4", heard))
        assertEquals(Outcome.NoBeacon, BusQr.match("MB1:12:3", emptyMap()))
        assertEquals(Outcome.Unreadable, BusQr.match("garbage", heard))
    }
}
