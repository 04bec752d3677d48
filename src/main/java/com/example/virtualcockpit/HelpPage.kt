/*
 * Emits the fixed text of the Help page as a ColumnScope extension on an object, so MenuPages can
 * call it inside Page's scrolling column with with(HelpPage) { invoke() }. Each instrument gets a
 * SectionHeader followed by BodyText, SubHeader or BulletItem, all defined in MenuPages. The
 * instruments appear in the same order the panel lays out its dials. Nothing here reads
 * InstrumentState, so every figure quoted must be kept in line with the drawing and popup code by
 * hand.
 */
package com.example.virtualcockpit

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object HelpPage {
    /**
     * The same receiver rule applies as on the other page: this is callable only within a
     * ColumnScope.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // The 200 figure matches the Airspeed dial, which clamps its needle at 200 while the
        // digital readout is left unclamped.
        SectionHeader("Airspeed Indicator (top left)")
        BodyText(
            "Displays GPS ground speed. Tap the speed unit buttons on the left column to switch " +
            "between KTS, MPH, and KPH. Reads zero when GPS is unavailable. Scale: 0–200 knots."
        )

        SectionHeader("Attitude Indicator (top centre-left)")
        // The 5-knot switch between GPS-derived and accelerometer bank exists here only as prose.
        // Nothing in this file reads it, so the text has to be kept in step with the instrument
        // behaviour by hand.
        BodyText(
            "Shows bank and pitch relative to the horizon. Blue = sky, brown = ground. " +
            "At speeds above 5 knots, bank is derived from GPS turn rate using coordinated " +
            "turn physics. Below 5 knots, bank and pitch come from the accelerometer. " +
            "The yellow bar is the miniature aircraft reference."
        )

        SectionHeader("Altimeter (top centre-right)")
        BodyText(
            "Three-needle altimeter: thin triangle = 10,000 ft, thick short = 1,000 ft, long = 100 ft. " +
            "Tap the Kollsman window to cycle modes: QNH → GPS → QFE. " +
            "Tap the Kollsman knob (bottom-left of bezel) to open the pressure setting popup."
        )
        // The smaller spacers, 6dp here and 4dp below, separate subsections within one section.
        // They are distinct from the 16dp gap at the end of the page.
        Spacer(Modifier.height(6.dp))
        SubHeader("QNH mode")
        BodyText(
            "Barometric altitude referenced to sea level. Enter a known altitude or barometer " +
            "setting and press SET. STD resets to 29.92 inHg / 1013.3 hPa."
        )
        Spacer(Modifier.height(4.dp))
        // The zero starting altitude is the initial value KollsmanPopup gives its altitude field
        // in QFE mode. That is why pressing SET alone zeroes the altimeter.
        SubHeader("QFE mode")
        BodyText(
            "Barometric altitude referenced to field elevation. Opens with altitude = 0. " +
            "Press SET to zero the altimeter at your current location."
        )
        Spacer(Modifier.height(4.dp))
        // Matches the read-only branch of KollsmanPopup, which shows GPS altitude and GPS minus
        // barometric altitude with no SET or STD buttons.
        SubHeader("GPS mode")
        BodyText(
            "Displays GPS altitude directly. The popup shows live GPS altitude and GPS error " +
            "(difference between GPS and barometric altitude). Read-only — no settings to change."
        )

        // The scale and the 9 o'clock position follow GMeter's angle mapping, which clamps to
        // −1..3 G and places 1 G at 270°.
        SectionHeader("G-Meter (top right)")
        BodyText(
            "Displays total acceleration. 1G (normal gravity) is at the 9 o\u2019clock position. " +
            "Scale: \u22121G to +3G. Derived from the accelerometer."
        )

        // The 3°/s standard rate is the divisor TurnCoordinator uses to tilt the wings 20° onto
        // the L and R marks.
        SectionHeader("Turn Coordinator (bottom left)")
        BodyText(
            "The miniature airplane tilts with turn rate. Wings aligned with L/R marks = standard " +
            "rate turn (3\u00b0/sec = 360\u00b0 in 2 minutes). The ball shows slip/skid from lateral " +
            "acceleration. Tap the source box to toggle between MAG and GPS turn rate " +
            "(GPS only available when GPS has a fix)."
        )

        SectionHeader("Heading Indicator (bottom centre-left)")
        // This uses the same 5-knot threshold as the attitude section. If that value changes, both
        // paragraphs must be updated together.
        BodyText(
            "Rotating compass card with a fixed yellow lubber line at top. Tap the source box " +
            "to toggle between MAG and GPS heading. GPS heading requires a fix and speed above " +
            "5 knots; below that, the box shows AUTO and heading falls back to the magnetometer. " +
            "ERR appears when the phone tilt is outside the valid range for compass reading."
        )
        Spacer(Modifier.height(4.dp))
        // The same mounting advice and ERR behaviour appear on the Instructions page in MenuPages,
        // so any change here should be made there too.
        SubHeader("Mounting tip")
        BodyText(
            "The dual compass algorithm works with the phone vertical (instrument panel position) " +
            "or flat (tray/table). Avoid angles in between."
        )

        // The ±2,000 FPM scale and the zero at 9 o'clock follow Vsi's angle mapping, which spans
        // ±170° around 270°.
        SectionHeader("Vertical Speed Indicator (bottom centre-right)")
        BodyText(
            "Displays climb/descent rate in feet per minute. Zero is at 9 o\u2019clock. " +
            "Scale: \u00b12,000 FPM. Primary source is GPS altitude change rate. Falls back " +
            "to barometric pressure change rate (with heavier filtering) when GPS is unavailable."
        )

        // The colours follow Clock, which picks green or red from isNetworkTimeSynced alone.
        SectionHeader("Clock (bottom right)")
        BodyText(
            "12-hour analog clock. The timezone box shows your local timezone abbreviation. " +
            "AM/PM text is green when synchronized to network time, red when using local device " +
            "time only."
        )

        // The order and colours follow LeftColumn's when expression, in which having a fix takes
        // precedence over GPS merely being enabled.
        SectionHeader("GPS Indicator (left column)")
        // The three bullets match the indicator's three states one to one. A new state needs its
        // own bullet here.
        BulletItem("Green \u201cGPS \u2713\u201d \u2014 GPS fix acquired, position data active")
        BulletItem("Gray \u201cGPS \u2717\u201d \u2014 GPS enabled but no fix yet (searching)")
        BulletItem("Yellow \u201cGo\u201d \u2014 GPS disabled (device location off or app permission denied)")

        // REC/STOP and FILES describe LeftColumn's buttons, where isRecording alone decides
        // whether REC or the red STOP is shown.
        SectionHeader("Recording (left column)")
        BodyText(
            "REC starts KML track recording. Button turns red and shows STOP while recording. " +
            "FILES opens the download folder where recordings are saved."
        )

        // The two steps match the Calibrate page in MenuPages, whose CAL button does nothing until
        // ENTER has parsed an elevation.
        SectionHeader("Calibration (Menu \u2192 CALIBRATE)")
        // The text describes two separate steps in order: ENTER only computes the offset, and CAL
        // then applies and saves it.
        BodyText(
            "Corrects your device\u2019s barometer sensor error. Enter your known field elevation, " +
            "press ENTER to compute the offset, then press CAL to apply and save it. " +
            "The offset persists across app restarts and applies everywhere barometric " +
            "pressure is used."
        )

        // This matches the 16dp bottom gap on the other page, so both pages end with the same
        // spacing.
        Spacer(Modifier.height(16.dp))
    }
}
