/*
 * Lays out the theory help page as a fixed column of headers, paragraphs and bullets about the six
 * flight instruments, the G-meter and the clock. The composable is an extension on ColumnScope, so
 * it can only be emitted inside a Column's content. It holds no state, and its text never changes
 * with sensor or GPS values.
 */
package com.example.virtualcockpit

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Every call emits the same fixed sequence of headers, paragraphs and bullets, so the order of
 * calls here is the order the reader sees on the page.
 */
internal object TheoryPage {
    @Composable
    operator fun ColumnScope.invoke() {
        // InstrumentPanelTest confirms the theory page opened by finding this exact header, so
        // rewording it means changing that test too.
        SectionHeader("The Basic 6-Pack")
        BodyText(
            "The \"six-pack\" is the standard set of six flight instruments found in almost every light " +
            "aircraft. Virtual Cockpit implements all six."
        )

        SubHeader("Airspeed Indicator")
        // Example: at 100 knots ground speed into a 20-knot headwind, airspeed would be 120 knots
        // while this gauge shows 100, which is the wind error the text describes.
        BodyText(
            "A real ASI measures the difference between ram air (pitot) pressure and static pressure " +
            "— the difference reflects speed through the air. Virtual Cockpit uses GPS ground speed " +
            "instead, which is close to airspeed in calm conditions but does not account for wind. " +
            "Scale: 0–200 knots."
        )

        SubHeader("Attitude Indicator (Artificial Horizon)")
        BodyText(
            "A real AI uses a gyroscope to maintain a stable reference regardless of aircraft motion. " +
            "Virtual Cockpit uses two sources:"
        )
        // Sensor mode corresponds to SensorHandler's sensorRoll and sensorPitch, both derived from
        // the filtered accelerometer.
        BulletItem("Sensor mode: accelerometer measures the direction of gravity relative to the phone — actual tilt, pitch and roll")
        // FlightMathTest pins these figures: 100 knots at 3 °/s banks about 15.4°, and a 10-knot
        // climb at 100 knots pitches about 5.7°.
        BulletItem("GPS mode: bank angle computed from turn rate and speed using coordinated turn physics; pitch derived from climb rate")
        BodyText(
            "Blue = sky. Brown = ground. The yellow aircraft symbol is fixed; the horizon moves beneath it."
        )

        SubHeader("Altimeter")
        // At ~1 hPa per 30 ft, a 10 hPa pressure difference corresponds to roughly 300 ft of
        // altitude near sea level.
        BodyText(
            "An aneroid barometer — measures air pressure and converts it to altitude using the " +
            "International Standard Atmosphere model. Pressure decreases ~1 hPa per 30 ft near sea level. " +
            "The Kollsman window sets local sea-level pressure (QNH) so the altimeter reads altitude above " +
            "sea level. Virtual Cockpit uses the phone's barometric sensor the same way."
        )
        // Example: at 5,430 ft the 100s needle sits just past 4, the 1,000s needle just short of
        // halfway from 5 to 6, and the 10,000s triangle just past halfway to 1.
        BodyText(
            "Three needles: long thin = 100s ft, short wide = 1,000s ft, long triangle = 10,000s ft."
        )

        SubHeader("Turn Coordinator")
        // A standard rate of 3°/sec takes 360 / 3 = 120 seconds, which is the "2 minutes" in the
        // text.
        BodyText(
            "A real TC uses a gyroscope that precesses in response to yaw rate. The miniature aircraft " +
            "tilts to show turn rate, not bank angle. Wings on the L or R mark = standard rate turn " +
            "= 3°/sec = full circle in 2 minutes."
        )
        // MAG mode is SensorHandler's magneticTurnRate, the filtered change in magnetic heading
        // per second.
        BodyText(
            "The inclinometer ball shows slip/skid — centred means coordinated. Virtual Cockpit " +
            "derives turn rate from GPS ground track change (GPS mode) or magnetic heading derivative (MAG mode)."
        )

        SubHeader("Heading Indicator")
        // The magnetic heading in SensorHandler is valid only in its flat or upright tilt bands.
        // Outside them it raises compassError instead.
        BodyText(
            "A real DG uses a gyroscope to maintain a stable heading reference, free from the " +
            "oscillation and turning errors of a magnetic compass. It needs periodic realignment to " +
            "the compass. Virtual Cockpit uses the magnetic compass directly (no drift, but subject to " +
            "magnetic interference) or GPS ground track when moving."
        )

        SubHeader("Vertical Speed Indicator")
        // Baro mode is SensorHandler's baroVerticalSpeed, which is filtered much harder than the
        // GPS rate.
        BodyText(
            "Measures the rate of change of static pressure via a calibrated leak — the pressure " +
            "differential is proportional to climb or descent rate. Real VSIs have a 6–9 second lag. " +
            "Virtual Cockpit uses GPS altitude rate of change (GPS mode) or barometric pressure rate " +
            "(baro mode). Scale: ±2,000 feet per minute."
        )

        SectionHeader("G-Meter")
        // Load factor in a level turn is 1 / cos(bank). At 60° that is 1 / 0.5 = 2G, the figure
        // quoted in the text.
        BodyText(
            "G-force measures acceleration relative to free fall. At rest you feel 1G. " +
            "In a level 60° banked turn, load factor doubles to 2G. Negative G occurs in pushovers."
        )
        // This matches SensorHandler's totalG, the filtered acceleration magnitude divided by
        // standard gravity, which is 1 at rest.
        BodyText(
            "Virtual Cockpit reads the phone's accelerometer, which measures all non-gravitational " +
            "forces on the device. Holding still = 1G. Braking, cornering, or accelerating changes the reading."
        )
        // Going from -1G to +3G in 0.5G steps gives 9 tick marks across a 4G span.
        BodyText("Scale: -1G to +3G, with 1G at the 9 o'clock position. Tick marks every 0.5G.")

        SectionHeader("Clock")
        BodyText(
            "Shows local time from the device's system clock. The AM/PM indicator shows network sync status:"
        )
        // The colour follows the activity's isNetworkTimeSynced flag. MainActivityTest expects it
        // to be false, shown red, while automatic time is off.
        BulletItem("Green — synchronised with a network time server")
        BulletItem("Red — using the device's internal clock only, which may have drifted")
        BodyText(
            "The timezone abbreviation comes from the device's timezone setting (e.g. MDT, EST, PST)."
        )
        // For example, 120 knots held for 30 minutes covers 120 × 0.5 = 60 nautical miles.
        BodyText(
            "In real aircraft, the clock is used for timing approaches, fuel management, and dead " +
            "reckoning navigation (time × speed = distance)."
        )

        // A trailing 16dp gap keeps the last paragraph from sitting flush against the bottom of
        // the column.
        Spacer(Modifier.height(16.dp))
    }
}
