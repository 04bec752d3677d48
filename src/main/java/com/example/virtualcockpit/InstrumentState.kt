/*
 * Holds one immutable snapshot of everything the cockpit shows: instrument readings with their
 * sources and units, altimeter and Kollsman settings, raw and derived sensor and GPS values,
 * recording state, and which popups or pages are open. Every property has a default, so an
 * instance can be built with no arguments and then updated through the generated copy() with only
 * the changed fields. Equality compares all properties, so two snapshots differ if any single
 * field differs.
 */
package com.example.virtualcockpit

import android.hardware.SensorManager

/**
 * The three pressure fields start at the standard atmosphere of 1013.25 hPa, so raw, QNH and QFE
 * agree at start while baroOffsetMb is 0. The rotation quaternion defaults to (1, 0, 0, 0), the
 * identity rotation. currentG starts at 1.0 and lateralG at 0, the values for a level,
 * unaccelerated reading. refElevationFt starts as NaN rather than 0, a value no real elevation
 * takes.
 */
data class InstrumentState(
    val appVersion: String = "0.0.0", val copyrightDate: String = "", val betaExpiryDate: String = "",
    val speed: Double = 0.0, val bankAngle: Double = 0.0, val pitch: Double = 0.0, val turnRate: Double = 0.0, 
    val heading: Double = 0.0, val altitude: Double = 0.0, val verticalSpeed: Double = 0.0,
    val currentG: Float = 1.0f, val lateralG: Float = 0.0f, val timeMillis: Long = 0L, val isNetworkTimeSynced: Boolean = true,
    val headingSource: String = "MAG", val turnRateSource: String = "MAG", val speedUnit: Int = 0,
    val isGpsAvailable: Boolean = false, val isGpsEnabled: Boolean = false, val useGpsHeading: Boolean = false,
    val useGpsMotion: Boolean = false,
    val altimeterMode: Int = 1, val qnhPressureMb: Float = SensorManager.PRESSURE_STANDARD_ATMOSPHERE,
    val qfePressureMb: Float = SensorManager.PRESSURE_STANDARD_ATMOSPHERE, val kollsmanUnit: Int = 0, val showKollsmanPopup: Boolean = false,
    val rawPressureMb: Float = SensorManager.PRESSURE_STANDARD_ATMOSPHERE, val baroOffsetMb: Float = 0.0f,
    val refElevationFt: Float = Float.NaN,
    val accelX: Float = 0f, val accelY: Float = 0f, val accelZ: Float = 0f,
    val sensorRoll: Double = 0.0, val sensorPitch: Double = 0.0, val phoneTiltAngle: Double = 90.0,
    val magneticHeading: Double = 0.0, val magneticTurnRate: Double = 0.0, val compassError: Boolean = false,
    val baroAltitude: Double = 0.0, val baroVerticalSpeed: Double = 0.0,
    val gpsSpeed: Double = 0.0, val gpsHeading: Double = 0.0, val gpsAltitude: Double = 0.0,
    val gpsTurnRate: Double = 0.0, val gpsBankAngle: Double = 0.0, val gpsPitch: Double = 0.0,
    val gpsVerticalSpeed: Double = 0.0,
    val rawAccelX: Float = 0f, val rawAccelY: Float = 0f, val rawAccelZ: Float = 0f,
    val gyroX: Float = 0f, val gyroY: Float = 0f, val gyroZ: Float = 0f,
    val rawMagX: Float = 0f, val rawMagY: Float = 0f, val rawMagZ: Float = 0f,
    val rotQuatW: Float = 1f, val rotQuatX: Float = 0f, val rotQuatY: Float = 0f, val rotQuatZ: Float = 0f,
    val gpsAccuracyM: Float = 0f,
    val isRecording: Boolean = false, val showMenuPopup: Boolean = false, 
    val showInstructionsPage: Boolean = false,
    val showTheoryPage: Boolean = false, val showHelpPage: Boolean = false, val showCalibratePage: Boolean = false,
    val showDataPage: Boolean = false, val showAboutPage: Boolean = false
)
