/*
 * Builds the cockpit screen on each call by reading live values from the activity's GPS handler,
 * sensor handler and settings. For each instrument it picks either the GPS source or the on-device
 * sensor source, then packs the chosen values and the raw per-source readings into one
 * InstrumentState. The same pass creates callbacks, remembered per activity, that write back into
 * activity fields, the sensor handler's kollsman pressure and baro offset, and the KML recorder.
 * State and callbacks then go together to InstrumentPanel.
 */
package com.example.virtualcockpit

import android.hardware.SensorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

/**
 * Holds the activity and exposes the screen through an invoke operator, so an instance can be
 * called like a composable function.
 */
class MainActivityContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        val isGpsAct = activity.gpsHandler.isAvailable
        // Keyed on GPS availability, so gpsEffect runs on first composition and runs again in a
        // fresh coroutine each time availability flips, with the previous run cancelled.
        LaunchedEffect(isGpsAct) {
            activity.gpsEffect()
        }

        // The user's GPS-motion choice only takes effect while GPS is available; otherwise turn
        // rate, roll and pitch come from the sensor handler even if useGpsMotion is set.
        val isMotionGps = activity.gpsHandler.isAvailable && activity.useGpsMotion
        val finalTurnRate = if (isMotionGps) activity.gpsHandler.turnRate else activity.sensorHandler.magneticTurnRate

        // Mode 0 selects GPS altitude and vertical speed; modes 1 and 2, and mode 0 without GPS,
        // use barometric values.
        val isAltitudeGpsActive = activity.altimeterMode == 0 && activity.gpsHandler.isAvailable

        // GPS track is only trusted as heading above 5 speed units
        val isGpsHead = activity.useGpsHeading && activity.gpsHandler.isAvailable && activity.gpsHandler.speed >= 5.0

        // Speed has no sensor fallback, so it reads 0.0 whenever GPS is unavailable.
        val finalSpeed = if (!activity.gpsHandler.isAvailable) 0.0 else activity.gpsHandler.speed
        val finalRoll = if (isMotionGps) activity.gpsHandler.bankAngle else activity.sensorHandler.sensorRoll
        val finalPitch = if (isMotionGps) activity.gpsHandler.pitch else activity.sensorHandler.sensorPitch

        // Example: useGpsHeading on, GPS available, speed 3.0 gives isGpsHead false, so the
        // magnetic heading is shown.
        val finalHead = if (isGpsHead) activity.gpsHandler.heading else activity.sensorHandler.magneticHeading
        val finalAlt = if (isAltitudeGpsActive) activity.gpsHandler.altitude else activity.sensorHandler.baroAltitude
        val finalVs = if (isAltitudeGpsActive) activity.gpsHandler.verticalSpeed else activity.sensorHandler.baroVerticalSpeed

        // isGpsHead already includes useGpsHeading, so the first branch means GPS heading is in
        // use. "AUTO" means GPS heading is chosen and available but speed is below 5, so the
        // magnetic heading is shown. A compass error only appears as "ERR" when neither of these
        // holds.
        val curHeadingSource = when {
            activity.useGpsHeading && isGpsHead -> "GPS"
            activity.useGpsHeading && activity.gpsHandler.isAvailable -> "AUTO"
            activity.sensorHandler.compassError -> "ERR"
            else -> "MAG"
        }
        val curMotionSource = if (isMotionGps) "GPS" else "MAG"

        // Arguments are positional, so their order must match the InstrumentState constructor
        // exactly.
        val instrumentState = InstrumentState(
            MainActivity.VERSION, MainActivity.COPYRIGHT, MainActivity.BETA_EXPIRY_DATE,
            finalSpeed, finalRoll, finalPitch, finalTurnRate, finalHead,
            finalAlt, finalVs, activity.sensorHandler.totalG, activity.sensorHandler.lateralG,
            activity.currentTimeMillis, activity.isNetworkTimeSynced, curHeadingSource, curMotionSource,
            activity.speedUnit, activity.gpsHandler.isAvailable, activity.gpsHandler.isEnabled, activity.useGpsHeading,
            activity.useGpsMotion, activity.altimeterMode, activity.qnhPressureMb, activity.qfePressureMb,
            activity.kollsmanUnit, activity.showKollsmanPopup, activity.sensorHandler.rawPressureMb,
            activity.baroOffsetMb, activity.refElevationFt, activity.sensorHandler.accelX,
            activity.sensorHandler.accelY, activity.sensorHandler.accelZ, activity.sensorHandler.sensorRoll,
            activity.sensorHandler.sensorPitch, activity.sensorHandler.phoneTiltAngle, activity.sensorHandler.magneticHeading,
            activity.sensorHandler.magneticTurnRate, activity.sensorHandler.compassError, activity.sensorHandler.baroAltitude,
            activity.sensorHandler.baroVerticalSpeed, activity.gpsHandler.speed, activity.gpsHandler.heading,
            activity.gpsHandler.altitude, activity.gpsHandler.turnRate, activity.gpsHandler.bankAngle,
            activity.gpsHandler.pitch, activity.gpsHandler.verticalSpeed,
            activity.sensorHandler.rawAccelX, activity.sensorHandler.rawAccelY, activity.sensorHandler.rawAccelZ,
            activity.sensorHandler.gyroX, activity.sensorHandler.gyroY, activity.sensorHandler.gyroZ,
            activity.sensorHandler.rawMagX, activity.sensorHandler.rawMagY, activity.sensorHandler.rawMagZ,
            activity.sensorHandler.rotQuatW, activity.sensorHandler.rotQuatX, activity.sensorHandler.rotQuatY, activity.sensorHandler.rotQuatZ,
            activity.gpsHandler.gpsAccuracyM, activity.kmlRecorder.isRecording,
            activity.showMenuPopup, activity.showInstructionsPage, activity.showTheoryPage,
            activity.showHelpPage, activity.showCalibratePage,
            activity.showDataPage, activity.showAboutPage
        )

        // Callbacks are remembered per activity instance
        val onSpeedUnitChange = remember(activity) { { it: Int -> activity.speedUnit = it } }
        // Each lambda reads activity when invoked, not when created, so remembering it once per
        // activity still sees current values.
        val onStartRecording = remember(activity) { { activity.kmlRecorder.startRecording() } }
        val onStopRecording = remember(activity) { { activity.kmlRecorder.stopRecording() } }
        val onOpenDownloads = remember(activity) { { activity.openDownloadsFolder() } }
        // Toggling is ignored while GPS is unavailable, so a setting can't be switched on without
        // a GPS fix.
        val onToggleGpsHeading = remember(activity) { { if (activity.gpsHandler.isAvailable) activity.useGpsHeading = !activity.useGpsHeading } }
        val onToggleGpsMotion = remember(activity) { { if (activity.gpsHandler.isAvailable) activity.useGpsMotion = !activity.useGpsMotion } }

        val onAltimeterModeClick = remember(activity) { {
            val curMode = activity.altimeterMode
            // Cycle traced: with GPS 1→0→2→1; without GPS 1→2→1. Mode 0 always goes to 2, and any
            // value other than 0 or 1 goes to 1.
            activity.altimeterMode = if (curMode == 1 && activity.gpsHandler.isAvailable) 0 else if (activity.altimeterMode == 1) 2 else if (activity.altimeterMode == 0) 2 else 1

            // Entering mode 1 or 2 loads that mode's stored pressure into the sensor handler; mode
            // 0 leaves kollsmanPressure unchanged.
            when (activity.altimeterMode) {
                1 -> { activity.sensorHandler.kollsmanPressure = activity.qnhPressureMb }
                2 -> { activity.sensorHandler.kollsmanPressure = activity.qfePressureMb }
            }
        } }

        val onShowKollsmanPopup = remember(activity) { { activity.showKollsmanPopup = true } }

        // Does nothing in mode 0; in modes 1 and 2 the new value is also saved to preferences.
        val onQnhChanged = remember(activity) { { newMb: Float ->
            when (activity.altimeterMode) {
                1 -> {
                    // In QNH mode, QFE shifts by the same delta so both settings stay consistent;
                    // e.g. reference 1013 and new 1020 raise QFE by 7. The delta must be taken
                    // before the reference is overwritten.
                    val deltaMb = newMb - activity.qnhAtQfeSetupMb
                    activity.qfePressureMb += deltaMb
                    activity.qnhAtQfeSetupMb = newMb
                    activity.qnhPressureMb = newMb
                    activity.sensorHandler.kollsmanPressure = newMb
                    activity.saveKollsmanPrefs()
                }
                2 -> {
                    activity.qfePressureMb = newMb
                    // In QFE mode the new value becomes QFE, and the reference is reset to the
                    // current QNH so later QNH edits shift QFE from this point.
                    activity.qnhAtQfeSetupMb = activity.qnhPressureMb
                    activity.sensorHandler.kollsmanPressure = newMb
                    activity.saveKollsmanPrefs()
                }
            }
        } }

        val onSetStandardPressure = remember(activity) { {
            when (activity.altimeterMode) {
                1 -> {
                    // Same shifting rule as a QNH edit, with SensorManager's standard atmosphere
                    // (1013.25 hPa) as the new QNH.
                    val deltaMb = SensorManager.PRESSURE_STANDARD_ATMOSPHERE - activity.qnhAtQfeSetupMb
                    activity.qfePressureMb += deltaMb
                    activity.qnhAtQfeSetupMb = SensorManager.PRESSURE_STANDARD_ATMOSPHERE
                    activity.qnhPressureMb = SensorManager.PRESSURE_STANDARD_ATMOSPHERE
                    activity.sensorHandler.kollsmanPressure = SensorManager.PRESSURE_STANDARD_ATMOSPHERE
                    activity.saveKollsmanPrefs()
                }
                2 -> {
                    // In QFE mode "standard" means the current raw station pressure, so altitude
                    // reads zero at the present location.
                    val localPressure = activity.sensorHandler.rawPressureMb
                    activity.qfePressureMb = localPressure
                    activity.qnhAtQfeSetupMb = activity.qnhPressureMb
                    activity.sensorHandler.kollsmanPressure = localPressure
                    activity.saveKollsmanPrefs()
                }
            }
        } }

        // Any value other than 0 becomes 0, so the unit only alternates between 0 and 1 after the
        // first toggle; the choice is saved at once.
        val onToggleKollsmanUnit = remember(activity) { { activity.kollsmanUnit = if (activity.kollsmanUnit == 0) 1 else 0; activity.saveKollsmanPrefs() } }
        val onHideKollsmanPopup = remember(activity) { { activity.showKollsmanPopup = false } }

        val onShowMenu = remember(activity) { { activity.showMenuPopup = true } }
        val onHideMenu = remember(activity) { { activity.showMenuPopup = false } }

        // Each page opener closes the menu popup first, so the menu does not stay open over the
        // page.
        val onShowInstructions = remember(activity) { { activity.showMenuPopup = false; activity.showInstructionsPage = true } }
        val onHideInstructions = remember(activity) { { activity.showInstructionsPage = false } }

        val onShowTheory = remember(activity) { { activity.showMenuPopup = false; activity.showTheoryPage = true } }
        val onHideTheory = remember(activity) { { activity.showTheoryPage = false } }

        val onShowHelp = remember(activity) { { activity.showMenuPopup = false; activity.showHelpPage = true } }
        val onHideHelp = remember(activity) { { activity.showHelpPage = false } }

        val onShowCalibrate = remember(activity) { { activity.showMenuPopup = false; activity.showCalibratePage = true } }
        val onHideCalibrate = remember(activity) { { activity.showCalibratePage = false } }
        // Stores both the offset and the reference elevation, and pushes the offset into the
        // sensor handler so barometric altitude uses it before the preference is saved.
        val onBaroOffsetChanged = remember(activity) { { newOffset: Float, newRefElev: Float ->
            activity.baroOffsetMb = newOffset
            activity.refElevationFt = newRefElev
            activity.sensorHandler.baroOffset = newOffset
            activity.saveBaroOffsetPref()
        } }

        val onShowData = remember(activity) { { activity.showMenuPopup = false; activity.showDataPage = true } }
        val onHideData = remember(activity) { { activity.showDataPage = false } }

        val onShowAbout = remember(activity) { { activity.showMenuPopup = false; activity.showAboutPage = true } }
        val onHideAbout = remember(activity) { { activity.showAboutPage = false } }

        // Evaluated on each call, not at composition time
        val isBetaExpired = remember(activity) { { activity.isBetaExpired() } }

        // Pass as a single object to the UI
        val callbacks = InstrumentCallbacks(
            onSpeedUnitChange, onStartRecording, onStopRecording, onOpenDownloads,
            onToggleGpsHeading, onToggleGpsMotion, onAltimeterModeClick, onShowKollsmanPopup,
            onQnhChanged, onSetStandardPressure, onToggleKollsmanUnit, onHideKollsmanPopup,
            onShowMenu, onHideMenu, onShowInstructions, onHideInstructions,
            onShowTheory, onHideTheory, onShowHelp, onHideHelp,
            onShowCalibrate, onHideCalibrate, onBaroOffsetChanged,
            onShowData, onHideData, onShowAbout, onHideAbout,
            isBetaExpired
        )

        // The panel receives only this snapshot and the callback bundle; all changes go back
        // through the callbacks into the activity.
        InstrumentPanel(instrumentState, callbacks)
    }
}
