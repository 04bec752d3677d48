/*
 * Stateless conversions and flight-physics formulas, so any function can be called in any order
 * and from any thread. Speeds come in as m/s or knots and altitudes as feet. The pressure
 * functions form a round trip: for the same reference, pressureAltitudeFt and pressureAtAltitudeMb
 * invert each other, and referenceForAltitudeMb solves that same equation for the reference
 * instead.
 */
package com.example.virtualcockpit

import kotlin.math.atan
import kotlin.math.pow

/**
 * Unit conversions, filters and flight physics shared by the GPS and sensor handlers and the
 * setting screens. Angles are in degrees, altitudes in feet and pressures in millibars (hPa).
 */
object FlightMath {
    /**
     * Standard gravity in m/s², so coordinatedBankAngle must convert the speed from knots to m/s
     * before dividing by it.
     */
    const val G = 9.80665
    /**
     * Example through coordinatedBankAngle: 100 kts / 1.943844 is 51.4 m/s, and 3°/s is 0.0524
     * rad/s. That gives v·ω/g = 0.275, or about 15.4° of bank.
     */
    private const val KNOTS_PER_MS = 1.943844
    private const val FEET_PER_METER = 3.28084
    /**
     * Lets pitchFromClimb turn fpm into knots, so vs/speed becomes a dimensionless slope. For
     * example, 1,013 fpm at 100 kts gives atan(0.1), about 5.7°.
     */
    private const val FPM_PER_KNOT = 101.2686

    // International Standard Atmosphere below the tropopause: h = 145366.45 ft * (1 - (p/p0)^0.190284)
    private const val ISA_FEET = 145366.45
    /**
     * Worked example: at half the reference pressure, 0.5^0.190284 is 0.876, so pressureAltitudeFt
     * gives about 17,960 ft. pressureAtAltitudeMb undoes this by raising to 1/0.190284.
     */
    private const val ISA_EXPONENT = 0.190284

    fun msToKnots(ms: Float): Double = ms * KNOTS_PER_MS

    fun metersToFeet(m: Double): Double = m * FEET_PER_METER

    /** new − old, wrapped to −180..180, so 350 → 10 is +20. */
    fun headingDelta(new: Double, old: Double): Double = ((new - old) % 360 + 540) % 360 - 180

    /** Smooths turn rate, which a single noisy heading step would otherwise spike. */
    fun turnRateFilter(prev: Double, raw: Double): Double = iirFilter(prev, raw, alpha = 0.3)

    /** Bank of a coordinated turn: tan(bank) = v·ω / g. */
    fun coordinatedBankAngle(speedKts: Double, turnRateDegPerSec: Double): Double =
        Math.toDegrees(atan(speedKts / KNOTS_PER_MS * Math.toRadians(turnRateDegPerSec) / G))

    /**
     * A dtSec of zero divides a double by zero, so the result is infinity or NaN rather than an
     * exception.
     */
    fun verticalSpeedFpm(altFt: Double, lastAltFt: Double, dtSec: Double): Double = (altFt - lastAltFt) / dtSec * 60.0

    /** First-order low-pass: moves prev the fraction alpha of the way towards new. */
    fun iirFilter(prev: Double, new: Double, alpha: Double = 0.1): Double = prev + alpha * (new - prev)

    /** Flight-path angle from climb rate and speed; level when not moving. */
    fun pitchFromClimb(vsFpm: Double, speedKts: Double): Double =
        if (speedKts < 1.0) 0.0 else Math.toDegrees(atan(vsFpm / FPM_PER_KNOT / speedKts))

    /** Altitude at which the standard atmosphere has pressureMb when the reference is referenceMb. */
    fun pressureAltitudeFt(pressureMb: Double, referenceMb: Double): Double =
        ISA_FEET * (1 - (pressureMb / referenceMb).pow(ISA_EXPONENT))

    /** Pressure that the standard atmosphere gives at altFt when the reference is referenceMb. */
    fun pressureAtAltitudeMb(altFt: Double, referenceMb: Double): Double =
        referenceMb * (1 - altFt / ISA_FEET).pow(1 / ISA_EXPONENT)

    /** The reference (QNH or QFE) at which pressureMb reads altFt. */
    fun referenceForAltitudeMb(pressureMb: Double, altFt: Double): Double =
        pressureMb / pressureAtAltitudeMb(altFt, 1.0)
}
