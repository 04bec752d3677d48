/*
 * Pins FlightMath's heading wrap, coordinated-turn bank angle and climb pitch to known values,
 * checking each in both directions or at zero speed.
 */
package com.example.virtualcockpit

import org.junit.Assert.assertEquals
import org.junit.Test

class FlightMathTest {
    @Test
    fun headingDeltaTakesTheShortWayThroughNorth() {
        assertEquals(20.0, FlightMath.headingDelta(10.0, 350.0), 1e-9)
        assertEquals(-20.0, FlightMath.headingDelta(350.0, 10.0), 1e-9)
    }

    @Test
    fun standardRateTurnAt100KnotsBanksAbout15Degrees() {
        assertEquals(15.4, FlightMath.coordinatedBankAngle(100.0, 3.0), 0.1)
        assertEquals(-15.4, FlightMath.coordinatedBankAngle(100.0, -3.0), 0.1)
    }

    @Test
    fun climbGivesPitchOnlyWhenMoving() {
        assertEquals(5.7, FlightMath.pitchFromClimb(1012.7, 100.0), 0.05) // 10 kts up at 100 kts
        // With no speed there is no pitch, whatever the climb rate.
        assertEquals(0.0, FlightMath.pitchFromClimb(500.0, 0.0), 0.0)
    }
}
