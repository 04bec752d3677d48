/*
 * Builds the dialog behind the Kollsman knob and turns what the user types into a reference
 * pressure in millibars. In GPS mode the dialog only reports figures. In QNH and QFE modes it
 * keeps its text fields in local state, and SET passes them through kollsmanFromEntry together
 * with the calibrated pressure, raw plus offset. A non-null result goes to onKollsmanChange. The
 * unit and close buttons appear in every mode.
 */
package com.example.virtualcockpit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.util.Locale

/**
 * The Kollsman setting for what SET sends: the barometer setting when one is entered (in the
 * chosen unit), else the reference at which the current pressure reads the known altitude; null
 * (nothing to send) when the entry used is empty or unreadable.
 */
internal fun kollsmanFromEntry(setting: String, altitudeFt: String, pressureMb: Float, unit: Int): Float? =
    if (setting.isNotBlank()) setting.trim().toFloatOrNull()?.let { if (unit == 0) it / INHG_PER_MB else it }
    else altitudeFt.trim().toDoubleOrNull()?.let { FlightMath.referenceForAltitudeMb(pressureMb.toDouble(), it).toFloat() }

@Composable
internal fun NumberField(label: String, value: String, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))

@Composable
internal fun KollsmanPopup(s: InstrumentState, c: InstrumentCallbacks) {
    Dialog(onDismissRequest = c.onKollsmanPopupDismiss) {
        Column(Modifier.width(320.dp).background(Color.White, RoundedCornerShape(8.dp)).padding(12.dp)) {
            val unit = s.kollsmanUnit
            // Mode 0 is GPS, as in kollsmanText.
            if (s.altimeterMode == 0) {
                // GPS mode is read-only: GPS altitude and how far the barometric altitude is off.
                BodyText("GPS altitude: %.0f ft".format(Locale.US, s.gpsAltitude))
                BodyText("GPS error: %+.0f ft".format(Locale.US, s.gpsAltitude - s.baroAltitude))
            } else {
                val qfe = s.altimeterMode == 2
                SubHeader(kollsmanText(s))
                // QFE opens at altitude 0, so SET zeroes the altimeter here.
                var altitude by remember(s.altimeterMode) { mutableStateOf(if (qfe) "0" else "") }
                // Both fields are remembered with the mode as key, so switching modes while the
                // dialog is open discards anything typed.
                var setting by remember(s.altimeterMode) { mutableStateOf("") }
                NumberField("Known altitude (ft)", altitude) { altitude = it }
                // QFE shows no setting field, so setting stays blank and SET always goes through
                // the known-altitude path.
                if (!qfe) NumberField("Barometer setting (${if (unit == 0) "inHg" else "hPa"})", setting) { setting = it }
                Row {
                    PanelButton("SET", modifier = Modifier.weight(1f)) {
                        // Example: with the setting blank, altitude 0 and a calibrated pressure of
                        // 1005 mb, the reference is 1005 mb. With 29.92 typed in inHg, the result
                        // is instead 29.92 / 0.02953 ≈ 1013.2 mb. A setting that is non-blank but
                        // unreadable yields null, so nothing is sent even if the altitude is
                        // valid.
                        kollsmanFromEntry(setting, altitude, s.rawPressureMb + s.baroOffsetMb, unit)?.let(c.onKollsmanChange)
                    }
                    PanelButton("STD", modifier = Modifier.weight(1f), onClick = c.onKollsmanStd)
                }
            }
            Row {
                PanelButton("inHg / hPa", modifier = Modifier.weight(1f), onClick = c.onKollsmanUnitToggle)
                PanelButton("CLOSE", modifier = Modifier.weight(1f), onClick = c.onKollsmanPopupDismiss)
            }
        }
    }
}
