/*
 * Holds the text styles shared by every page, the menu dialog, and the full-screen pages that
 * replace the panel. The menu buttons only call callbacks. Whichever show*Page flag
 * InstrumentState then carries decides what MenuPages draws, and it returns true so
 * InstrumentPanel stops there. The Calibrate page computes a barometer offset locally and hands it
 * to onCalibrateCal only when CAL is pressed. The Data and About pages only print state.
 */
package com.example.virtualcockpit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.util.Locale

/**
 * These text styles are public so that HelpPage and KollsmanPopup can build their text from them.
 */
@Composable
fun SectionHeader(text: String) =
    Text(text, Modifier.padding(top = 12.dp, bottom = 4.dp), fontSize = 20.sp, fontWeight = FontWeight.Bold)

@Composable
fun SubHeader(text: String) =
    Text(text, Modifier.padding(top = 8.dp, bottom = 2.dp), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)

@Composable
fun BodyText(text: String) = Text(text, Modifier.padding(vertical = 2.dp), fontSize = 14.sp)

@Composable
fun BulletItem(text: String) = Text("\u2022  $text", Modifier.padding(start = 12.dp, top = 2.dp), fontSize = 14.sp)

@Composable
internal fun MenuPopup(c: InstrumentCallbacks) {
    Dialog(onDismissRequest = c.onMenuDismiss) {
        Column(Modifier.width(240.dp).background(Color.White, RoundedCornerShape(8.dp)).padding(8.dp)) {
            PanelButton("INSTRUCTIONS", onClick = c.onInstructionsTap)
            PanelButton("THEORY", onClick = c.onTheoryTap)
            PanelButton("HELP", onClick = c.onHelpTap)
            PanelButton("CALIBRATE", onClick = c.onCalibrateTap)
            PanelButton("DATA", onClick = c.onDataTap)
            PanelButton("ABOUT", onClick = c.onAboutTap)
            // CLOSE gets its own colour to set it apart from the page buttons above it.
            PanelButton("CLOSE", Color(0xFF757575), onClick = c.onMenuDismiss)
        }
    }
}

@Composable
private fun Page(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(Color.White).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            PanelButton("CLOSE", modifier = Modifier, onClick = onClose)
        }
        // Only the content column scrolls, so the title and CLOSE stay at the top. The content
        // lambda keeps ColumnScope as its receiver, which the TheoryPage and HelpPage invoke
        // extensions require.
        Column(Modifier.verticalScroll(rememberScrollState()), content = content)
    }
}

/** Shows the open menu page, if any, and tells whether it did. */
@Composable
internal fun MenuPages(s: InstrumentState, c: InstrumentCallbacks): Boolean {
    // The branches are tried in order, so if several flags are set, only the first listed page is
    // shown.
    when {
        s.showInstructionsPage -> Page("Instructions", c.onInstructionsDismiss) { Instructions() }
        // The member extension invoke can only be reached once with brings the object into scope,
        // and the Page content lambda supplies the ColumnScope receiver.
        s.showTheoryPage -> Page("Theory", c.onTheoryDismiss) { with(TheoryPage) { invoke() } }
        s.showHelpPage -> Page("Help", c.onHelpDismiss) { with(HelpPage) { invoke() } }
        s.showCalibratePage -> Page("Calibrate", c.onCalibrateDismiss) { Calibrate(s, c) }
        s.showDataPage -> Page("Data", c.onDataDismiss) { Data(s) }
        s.showAboutPage -> Page("About", c.onAboutDismiss) {
            BodyText("Version ${s.appVersion}")
            BodyText("Copyright ${s.copyrightDate}")
            BodyText("Beta expires ${s.betaExpiryDate}")
        }
        else -> return false
    }
    return true
}

/**
 * Unlike HelpPage, this text is a plain private composable called directly inside Page's
 * ColumnScope content.
 */
@Composable
private fun Instructions() {
    SectionHeader("Mounting")
    BodyText(
        "Mount the phone in landscape, either upright on the panel with the screen facing you, or flat " +
        "on a tray with the top of the screen pointing forward. The attitude indicator, slip ball and " +
        "compass read the phone's sensors; in between the two positions the heading box shows ERR."
    )
    SectionHeader("GPS")
    BodyText(
        "Allow location access and switch location on. Once the indicator shows GPS \u2713, the airspeed " +
        "reads GPS ground speed, and the source boxes on the turn coordinator and heading indicator can " +
        "be tapped to use GPS turn rate, bank, pitch and track."
    )
    SectionHeader("Setting the altimeter")
    BodyText(
        "Tap the Kollsman knob and enter a known altitude or the barometer setting, then press SET, or " +
        "STD for standard pressure. Tap the Kollsman window to switch between QNH, GPS and QFE."
    )
    SectionHeader("Calibrating")
    BodyText(
        "On the ground at a known field elevation, open MENU \u2192 CALIBRATE, enter the elevation, press " +
        "ENTER and then CAL. The barometer offset is saved."
    )
    SectionHeader("Recording")
    BodyText(
        "REC records each GPS fix with the instrument readings to a KML file in Downloads; STOP " +
        "finishes the file. FILES opens the folder."
    )
}

@Composable
private fun Calibrate(s: InstrumentState, c: InstrumentCallbacks) {
    // Shows the uncorrected sensor pressure. KollsmanPopup adds baroOffsetMb to this same value.
    BodyText("Raw pressure: %.2f mb".format(Locale.US, s.rawPressureMb))
    BodyText("Current offset: %+.2f mb".format(Locale.US, s.baroOffsetMb))
    // NaN is the marker for no saved reference elevation.
    BodyText("Reference elevation: " + if (s.refElevationFt.isNaN()) "not set" else "%.0f ft".format(Locale.US, s.refElevationFt))
    // These values are not keyed, so they survive recompositions while the page is shown and start
    // over when it is reopened.
    var elevation by remember { mutableStateOf("") }
    // The computed offset and the elevation it was computed for; null until ENTER computes one.
    var computed by remember { mutableStateOf<Pair<Float, Float>?>(null) }
    NumberField("Known field elevation (ft)", elevation) { elevation = it }
    Row {
        PanelButton("ENTER", modifier = Modifier.weight(1f)) {
            // The offset is the ISA pressure at the entered elevation for the current QNH, minus
            // the raw pressure. Example: QNH 1013.25, elevation 0 and raw 1010.00 give +3.25 mb,
            // so raw plus offset reproduces 1013.25. An unreadable entry sets computed back to
            // null.
            computed = elevation.trim().toFloatOrNull()?.let {
                (FlightMath.pressureAtAltitudeMb(it.toDouble(), s.qnhPressureMb.toDouble()) - s.rawPressureMb).toFloat() to it
            }
        }
        // CAL does nothing until ENTER has produced a value. It then passes the offset together
        // with the elevation it was computed for.
        PanelButton("CAL", modifier = Modifier.weight(1f)) { computed?.let { (offset, elev) -> c.onCalibrateCal(offset, elev) } }
    }
    computed?.let { BodyText("Computed offset: %+.2f mb".format(Locale.US, it.first)) }
}

@Composable
private fun Data(s: InstrumentState) {
    // Values print in their default string form, without rounding. Because Strings and numbers are
    // mixed, this is a list of pairs whose values are typed Any.
    listOf(
        "Accel (filtered) X/Y/Z" to "${s.accelX} / ${s.accelY} / ${s.accelZ}",
        "Accel (raw) X/Y/Z" to "${s.rawAccelX} / ${s.rawAccelY} / ${s.rawAccelZ}",
        "Gyro X/Y/Z" to "${s.gyroX} / ${s.gyroY} / ${s.gyroZ}",
        "Magnetometer X/Y/Z" to "${s.rawMagX} / ${s.rawMagY} / ${s.rawMagZ}",
        "Rotation W/X/Y/Z" to "${s.rotQuatW} / ${s.rotQuatX} / ${s.rotQuatY} / ${s.rotQuatZ}",
        "Raw pressure (mb)" to s.rawPressureMb, "Baro offset (mb)" to s.baroOffsetMb,
        "QNH (mb)" to s.qnhPressureMb, "QFE (mb)" to s.qfePressureMb,
        "Sensor roll" to s.sensorRoll, "Sensor pitch" to s.sensorPitch, "Phone tilt" to s.phoneTiltAngle,
        "Magnetic heading" to s.magneticHeading, "Magnetic turn rate" to s.magneticTurnRate,
        "Compass error" to s.compassError, "Baro altitude (ft)" to s.baroAltitude,
        "Baro vertical speed (ft/min)" to s.baroVerticalSpeed, "GPS speed (kts)" to s.gpsSpeed,
        "GPS heading" to s.gpsHeading, "GPS altitude (ft)" to s.gpsAltitude, "GPS turn rate" to s.gpsTurnRate,
        "GPS bank" to s.gpsBankAngle, "GPS pitch" to s.gpsPitch, "GPS vertical speed (ft/min)" to s.gpsVerticalSpeed,
        "GPS accuracy (m)" to s.gpsAccuracyM,
    ).forEach { (name, value) -> BodyText("$name: $value") }
}
